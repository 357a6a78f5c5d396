/*
 * Runs QuartzApplication on this package and uses static latches to see that the concrete
 * annotated jobs here and in the sub-package get built and fire, even though the package also
 * holds a job with a bad cron and an abstract job. Another test checks ClassUtil's childPackage
 * flag against both the build's class folder and a jar written on the fly. setContextJar swaps
 * that jar in as the thread's context class loader, and each caller restores the original in a
 * finally block.
 */
package cn.miririx.quartz.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.miririx.quartz.QuartzApplication;
import cn.miririx.quartz.scan.sub.SubPackageJob;
import cn.miririx.quartz.support.JobOption;
import cn.miririx.quartz.utils.ClassUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Scans this package, which holds a job, a job with a bad cron, an abstract job and this class,
 * with one more job below.
 */
public class QuartzApplicationTest {
    /**
     * Gives each test a fresh folder for the jar, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @JobOption(name = "scanned", cron = "* * * * * ?")
    public static class ScannedJob implements Job {
        /**
         * Final and shared, so any firing in any test opens it.
         */
        static final CountDownLatch FIRED = new CountDownLatch(1);
        /**
         * Not final, so a test can reset it and see a new construction.
         */
        static CountDownLatch made = new CountDownLatch(1);

        public ScannedJob() {
            made.countDown();
        }

        @Override
        public void execute(JobExecutionContext context) {
            FIRED.countDown();
        }
    }

    @JobOption(name = "badCron", cron = "not a cron")
    public static class BadCronJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
        }
    }

    /**
     * Cannot be instantiated, so the run is expected to pass it by.
     */
    @JobOption(name = "abstract", cron = "* * * * * ?")
    public abstract static class AbstractJob implements Job {
    }

    @Test
    public void runSchedulesTheConcreteJobsOfThePackageAndBelow() throws Exception {
        QuartzApplication.run(QuartzApplicationTest.class);
        assertTrue(ScannedJob.FIRED.await(10, TimeUnit.SECONDS));
        assertTrue(SubPackageJob.FIRED.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void runGoesOnPastAJobItCannotSchedule() throws Exception {
        String scan = "cn/miririx/quartz/scan/";
        // Resets the latch so a construction from an earlier run doesn't count.
        ScannedJob.made = new CountDownLatch(1);
        // The first entry gives the loader a resource for the package path. BadCronJob's entry
        // comes before ScannedJob's, so ScannedJob being built shows the run went on after the
        // failure.
        ClassLoader original = setContextJar(scan, scan + "QuartzApplicationTest$BadCronJob.class", scan + "QuartzApplicationTest$ScannedJob.class");
        try {
            QuartzApplication.run(QuartzApplicationTest.class);
        } finally {
            // Restores the loader so other tests see the build's folders again.
            Thread.currentThread().setContextClassLoader(original);
        }
        assertTrue(ScannedJob.made.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void getClassesLeavesSubPackagesOutOnlyWhenAskedInFoldersAndJars() throws Exception {
        // Covers the folder case: the sub-package job must be left out.
        assertFalse(ClassUtil.getClasses("cn.miririx.quartz.scan", false).contains(SubPackageJob.class.getName()));

        ClassLoader original = setContextJar("inside/", "inside/First.class", "inside/deep/Second.class");
        try {
            // The order follows the entries as they were written to the jar.
            assertEquals(Arrays.asList("inside.First", "inside.deep.Second"), ClassUtil.getClasses("inside", true));
            assertEquals(Arrays.asList("inside.First"), ClassUtil.getClasses("inside", false));
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    private ClassLoader setContextJar(String... entries) throws Exception {
        File jar = folder.newFile("jobs.jar");
        // Entries are empty; only their names matter to the scan.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.closeEntry();
            }
        }
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // A null parent means the loader sees only the jar, not the build's class folders.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{jar.toURI().toURL()}, null));
        return original;
    }
}
