/*
 * Each test hands a fresh Probe subclass instance to JobManager and watches that instance's own
 * semaphore, so a pass shows the scheduler fired the very object given, not a copy. All tests
 * share the default scheduler, and nothing removes jobs between them except the destroy test, so
 * each job class needs a name of its own to avoid clashing keys. Timing rests on per-second crons
 * for jobs that should fire, and on a cron set in 2099 for jobs that may run only on demand.
 */
package cn.miririx.quartz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.miririx.quartz.support.JobOption;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Drives each JobManager job through the shared scheduler; every job class has a name of its own.
 */
public class JobManagerTest {

    /** Counts its firings on this very instance. */
    public static class Probe implements Job {
        /**
         * One permit per firing; the count starts at zero.
         */
        final Semaphore runs = new Semaphore(0);

        @Override
        public void execute(JobExecutionContext context) {
            runs.release();
        }

        /**
         * Waits up to five seconds for one firing and consumes its permit.
         */
        boolean ran() throws InterruptedException {
            return runs.tryAcquire(5, TimeUnit.SECONDS);
        }

        /**
         * The first wait absorbs a firing that may already be under way, and the drain clears
         * older permits. With a per-second cron, no new permit within two seconds means firings
         * have stopped.
         */
        boolean ranAgainAfterSettling() throws InterruptedException {
            runs.tryAcquire(1, TimeUnit.SECONDS);
            runs.drainPermits();
            return runs.tryAcquire(2, TimeUnit.SECONDS);
        }
    }

    @JobOption(name = "every", cron = "* * * * * ?")
    public static class EveryJob extends Probe {
    }

    @JobOption(name = "grouped", group = "team", cron = "* * * * * ?")
    public static class GroupedJob extends Probe {
    }

    /**
     * addJob is expected to throw and leave nothing under "bad"/"bad".
     */
    @JobOption(name = "bad", cron = "not a cron")
    public static class BadCronJob extends Probe {
    }

    /**
     * Cannot fire on its schedule during the test, so a run can only come from execute.
     */
    @JobOption(name = "later", cron = "0 0 0 1 1 ? 2099")
    public static class LaterJob extends Probe {
    }

    @JobOption(name = "paused", cron = "* * * * * ?")
    public static class PausedJob extends Probe {
    }

    @JobOption(name = "removed", group = "gone", cron = "* * * * * ?")
    public static class RemovedJob extends Probe {
    }

    @JobOption(name = "busy", cron = "0 0 0 1 1 ? 2099")
    public static class BusyJob extends Probe {
        /**
         * Holds execute open until the test counts down, keeping the job executing while it is
         * queried; the ten-second cap frees the thread if the test fails before releasing.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public void execute(JobExecutionContext context) {
            runs.release();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Asks the scheduler directly, separate from JobManager's own queries.
     */
    private static boolean exists(String name, String group) throws Exception {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        return scheduler.checkExists(JobKey.jobKey(name, group));
    }

    @Test
    public void addJobSchedulesTheInstanceOnItsCronUnderItsKey() throws Exception {
        EveryJob every = new EveryJob();
        GroupedJob grouped = new GroupedJob();
        JobManager.addJob(every);
        JobManager.addJob(grouped);
        // Two firings within ten seconds show repeated scheduled runs on this instance.
        assertTrue(every.runs.tryAcquire(2, 10, TimeUnit.SECONDS));
        // With no group given, the job is expected under a group equal to its name.
        assertTrue(exists("every", "every"));
        assertTrue(exists("grouped", "team"));
        assertTrue(JobManager.queryAllJobInstances().containsAll(Arrays.asList(every, grouped)));

        try {
            JobManager.addJob(new BadCronJob());
            fail("a cron that doesn't parse must throw");
        } catch (RuntimeException expected) {
            // A failed add must leave no job in the scheduler.
            assertFalse(exists("bad", "bad"));
        }
    }

    @Test
    public void executeFiresOnceAtOnce() throws Exception {
        LaterJob later = new LaterJob();
        JobManager.addJob(later);
        JobManager.execute(later);
        assertTrue(later.ran());
    }

    @Test
    public void pauseStopsFiringsAndResumeLetsThemAgain() throws Exception {
        PausedJob paused = new PausedJob();
        JobManager.addJob(paused);
        assertTrue(paused.ran());
        JobManager.pause(paused);
        // Fails if a firing arrives after the pause has settled.
        assertFalse(paused.ranAgainAfterSettling());
        JobManager.resume(paused);
        assertTrue(paused.ran());
    }

    @Test
    public void destroyRemovesTheJob() throws Exception {
        RemovedJob removed = new RemovedJob();
        JobManager.addJob(removed);
        assertTrue(removed.ran());
        JobManager.destroy(removed);
        assertFalse(JobManager.queryAllJobInstances().contains(removed));
        // Checks both that JobManager forgets the instance and that the scheduler stops firing it.
        assertFalse(removed.ranAgainAfterSettling());
    }

    @Test
    public void queryExecutingJobInstancesHoldsTheRunningJob() throws Exception {
        BusyJob busy = new BusyJob();
        JobManager.addJob(busy);
        JobManager.execute(busy);
        assertTrue(busy.ran());
        assertTrue(JobManager.queryExecutingJobInstances().contains(busy));
        // Ends execute so the job doesn't keep a worker thread.
        busy.release.countDown();
    }
}
