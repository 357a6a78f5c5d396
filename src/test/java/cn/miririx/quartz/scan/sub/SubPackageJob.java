/*
 * Sits one package below the scanned one; its latch opens on the first firing, showing that the
 * scan and scheduling reached sub-packages.
 */
package cn.miririx.quartz.scan.sub;

import cn.miririx.quartz.support.JobOption;

import java.util.concurrent.CountDownLatch;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * A job in a sub-package of the scanned one.
 */
@JobOption(name = "below", cron = "* * * * * ?")
public class SubPackageJob implements Job {
    public static final CountDownLatch FIRED = new CountDownLatch(1);

    @Override
    public void execute(JobExecutionContext context) {
        FIRED.countDown();
    }
}
