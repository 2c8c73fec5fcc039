/*
 * A Quartz job that, on each run, only checks that no second instance of its own runtime class is
 * executing in the default scheduler, and fails the run if one is. Any error from that check is
 * rethrown as a JobExecutionException. A static isRun flag is shared by all instances and is
 * cleared each time it is read. Most of the other hooks return null, zero or do nothing.
 */
package com.dorvira.common.download;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.scheduler.SchedulerUtil;

import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.quartz.InterruptableJob;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * The Job based on Quartz scheduling package.
 *
 */

public class DefaultDownloadJob implements InterruptableJob,StatefulJob{

    protected static String JOB_NAME = "STANDARD FUND DOWNLOAD";

    protected static String GROUP_NAME = "STANDARD FUND DOWNLOAD";

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);

    /**
     * Static, so one value is shared by every instance and subclass of this job.
     */
    protected static Boolean isRun = Boolean.FALSE;

    protected static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle,
            "SchedulePage.schedule.help");

    private long id = 0L;

    public long getId() {
        return id;
    }

    public boolean isActive() {
        return false;
    }

    public DefaultDownloadJob(){
        // Construction time in milliseconds, so two jobs built in the same millisecond get the
        // same id.
        id = (new Date()).getTime();
    }

    /**
     * Read-and-clear: if the flag is TRUE, the first call returns true and later calls return
     * false until the flag is set again.
     */
    public static boolean isRun() {
        boolean temp = isRun.booleanValue();
        isRun = Boolean.FALSE;
        return temp;
    }

    /**
     * Returned by getPastMaxWorkCompleted; stays 0 unless a subclass changes it.
     */
    protected int max = 0;

    public String getJobDescription() {
        return jobDescription;
    }

    private String jobName;

    private String groupName;

    private String jobDescription;

    private String help;

    public DownloadEngine getDownloadEngine(){
        return null;
    }

    public JobDetail createJobDetail(){
        return null;
    }

    public int getPastMaxWorkCompleted()
            throws Exception {
        return max;
    }

    public void interrupt() {}

    public void addDataListener(DataListener dataListener) {}

    /**
     * The method will be called for each execution.
     */
    public void execute(JobExecutionContext context)
            throws JobExecutionException{
        try{
            checkConcurrentJobs();
            return;
        }
        catch(Exception exception){
            throw new JobExecutionException(exception);
        }

    }

    public void checkConcurrentJobs()
            throws Exception{
        List jobs = null;
        try{
            jobs = SchedulerUtil.getDefaultScheduler().getCurrentlyExecutingJobs();
        }
        catch(Exception exception){
            throw new Exception(exception);
        }
        // A null or empty list means nothing is running, so there is nothing to compare.
        if(jobs == null || jobs.size() <= 0)
            return;
        boolean found = false;
        for(int i = 0; i < jobs.size(); i++){
            JobExecutionContext jobContext = (JobExecutionContext)jobs.get(i);
            // The list includes the caller's own run, so the first match is tolerated. For
            // example, with two runs of this class, the first match sets found and the second
            // throws.
            if(jobContext.getJobInstance().getClass().getName().equals(getClass().getName()))
                if(found)
                    throw new Exception((new StringBuffer()).append("another instance of ").append(getJobDescription()).append(" is running!!").toString());
                else
                    found = true;
        }

    }

}
