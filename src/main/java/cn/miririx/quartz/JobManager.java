/*
 * Schedules annotated Job objects on one shared Quartz scheduler and controls them afterwards.
 * Each job is registered as a JobProxy detail whose data map carries the real instance. Every
 * method derives the same name and group from the job class's JobOption, so a job added by addJob
 * is found again by the other methods.
 */
package cn.miririx.quartz;

import cn.miririx.quartz.support.JobOption;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class JobManager {
    /**
     * Data-map key under which addJob stores the real job and under which the proxy and both query
     * methods read it back.
     */
    private static final String JOB_KEY = "job_instance";

    /**
     * Delegates execution to the job instance stored in the job data map.
     */
    public static class JobProxy implements Job {
        /**
         * Quartz creates this class itself for every firing, which is why the real job travels in
         * the data map instead of being the registered class.
         */
        @Override
        public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
            // The merged map joins the detail's and the trigger's data; a missing entry makes the
            // firing do nothing.
            Object job = jobExecutionContext.getMergedJobDataMap().get(JOB_KEY);
            if (job != null) {
                ((Job) job).execute(jobExecutionContext);
            }
        }
    }

    /**
     * Holder for the single Scheduler; if the factory throws, the trace is printed and the field
     * is null.
     */
    private static class SchedulerInstance {
        public static final Scheduler SCHEDULER = scheduler();

        private static Scheduler scheduler() {
            Scheduler scheduler = null;
            try {
                scheduler = new StdSchedulerFactory().getScheduler();
            } catch (SchedulerException e) {
                e.printStackTrace();
            }
            return scheduler;
        }

    }

    /**
     * Reading the holder here creates the scheduler as soon as JobManager initializes.
     */
    private static Scheduler scheduler = SchedulerInstance.SCHEDULER;

    public static void addJob(Job job) throws SchedulerException {
        // The job's class must carry JobOption; without it option is null and the next line throws
        // NullPointerException.
        JobOption option = job.getClass().getAnnotation(JobOption.class);
        String name = option.name();
        // An empty group falls back to the name: name "report" with no group gives key
        // report/report for both detail and trigger.
        String group = option.group().isEmpty() ? name : option.group();
        String desc = option.desc();
        String cron = option.cron();
        JobDetail jobDetail = JobBuilder.newJob(JobProxy.class)
                .withDescription(desc)
                .withIdentity(name, group).build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withDescription(desc)
                .withIdentity(name, group)
                .withSchedule(CronScheduleBuilder.cronSchedule(cron))
                .build();

        // Stores the live object, so each firing reaches this exact instance and its fields.
        jobDetail.getJobDataMap().put(JOB_KEY, job);
        // Quartz rejects a second job with the same key, so adding the same annotated class twice
        // throws.
        scheduler.scheduleJob(jobDetail, trigger);
        scheduler.start();
    }

    public static void destroy(Job job) throws SchedulerException {
        JobOption option = job.getClass().getAnnotation(JobOption.class);
        String name = option.name();
        String group = option.group().isEmpty() ? name : option.group();
        // Deleting the job also removes its triggers, so it must be added again to run.
        scheduler.deleteJob(new JobKey(name, group));
    }

    public static void pause(Job job) throws SchedulerException {
        JobOption option = job.getClass().getAnnotation(JobOption.class);
        String name = option.name();
        String group = option.group().isEmpty() ? name : option.group();
        // Acts on the job's triggers; the cron schedule stays, so resume picks it up again.
        scheduler.pauseJob(new JobKey(name, group));
    }

    public static void resume(Job job) throws SchedulerException {
        JobOption option = job.getClass().getAnnotation(JobOption.class);
        String name = option.name();
        String group = option.group().isEmpty() ? name : option.group();
        scheduler.resumeJob(new JobKey(name, group));
    }

    public static void execute(Job job) throws SchedulerException {
        JobOption option = job.getClass().getAnnotation(JobOption.class);
        String name = option.name();
        String group = option.group().isEmpty() ? name : option.group();
        // Fires the job once right away, apart from its cron schedule.
        scheduler.triggerJob(JobKey.jobKey(name, group));
    }

    public static Set<Job> queryAllJobInstances() throws SchedulerException {
        Set<Job> jobInstances = new HashSet<>();
        Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.anyJobGroup());
        for (JobKey jobKey : jobKeys) {
            JobDetail jobDetail = scheduler.getJobDetail(jobKey);
            // Instances equal by equals collapse into one entry of the set.
            jobInstances.add((Job) jobDetail.getJobDataMap().get(JOB_KEY));
        }
        return jobInstances;
    }

    public static Set<Job> queryExecutingJobInstances() throws SchedulerException {
        Set<Job> jobInstances = new HashSet<>();
        // Only firings in progress at the moment of the call are listed.
        List<JobExecutionContext> executionContexts = scheduler.getCurrentlyExecutingJobs();
        for (JobExecutionContext executionContext : executionContexts) {
            jobInstances.add((Job) executionContext.getJobDetail().getJobDataMap().get(JOB_KEY));
        }
        return jobInstances;
    }


}
