/*
 * Scans the classes that ClassUtil lists for the given class's package and schedules one new
 * instance of each concrete Job class through JobManager, on a new thread so that run returns at
 * once.
 */
package cn.miririx.quartz;

import cn.miririx.quartz.utils.ClassUtil;

import java.lang.reflect.Modifier;
import java.util.List;

import org.quartz.Job;
import org.quartz.SchedulerException;

public class QuartzApplication {
    public static void run(Class clazz) {
        new Thread(() -> {
            String packageName = clazz.getPackage().getName();
            List<String> classNames = ClassUtil.getClasses(packageName, true);
            for (String className : classNames) {
                try {
                    Class<?> c = Class.forName(className);
                    // Interfaces and abstract classes are left out because newInstance cannot
                    // create them; each kept class needs an accessible no-argument constructor.
                    if (Job.class.isAssignableFrom(c) && !Modifier.isInterface(c.getModifiers()) && !Modifier.isAbstract(c.getModifiers())) {
                        JobManager.addJob((Job) c.newInstance());
                    }
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    // classes that cannot be loaded or instantiated are skipped
                } catch (SchedulerException | RuntimeException e) {
                    // a job that cannot be scheduled is skipped and its cause printed
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
