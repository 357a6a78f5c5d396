package cn.miririx.quartz.example;

import cn.miririx.quartz.support.JobOption;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Prints a line every three seconds, counting its firings on this instance.
 */
@JobOption(name = "hello", desc = "says hello", cron = "*/3 * * * * ?")
public class HelloJob implements Job {
    private int count;

    @Override
    public void execute(JobExecutionContext context) {
        System.out.println("hello #" + ++count);
    }
}
