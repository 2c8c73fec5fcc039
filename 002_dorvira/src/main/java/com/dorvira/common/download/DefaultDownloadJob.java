/*
 * Base Quartz job for downloads that is meant to be extended. As a StatefulJob it is not run
 * concurrently for the same job detail, and as an InterruptableJob it is reached by
 * SchedulerUtil.interruptAllJobs. Its execute() only guards against running twice: it asks the
 * shared scheduler for the executing jobs and fails when more than one has this exact runtime
 * class.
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

public class DefaultDownloadJob  implements InterruptableJob, StatefulJob {
	protected static String JOB_NAME = "STANDARD FUND DOWNLOAD";
	protected static String GROUP_NAME = "STANDARD FUND DOWNLOAD";

	/**
	 * Loaded once when the class initializes, using the bundle name from GVSchedulerConstant.ID;
	 * if the bundle cannot be found, the class fails to initialize.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	/**
	 * Static flag shared by all instances; isRun() returns it and resets it to false, so two
	 * back-to-back calls see true at most once.
	 */
	protected static Boolean isRun = Boolean.FALSE;
	protected static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help");
	private long id = 0; //used to identified object

	protected int max = 0;

	private String jobName;
	private String groupName;
	private String jobDescription;
	private String help;

	/**
	 * Constructor for DefaultDownloadJob.
	 */
	public DefaultDownloadJob() {
		super();
		// Uses creation time in milliseconds, so two instances created in the same millisecond get
		// the same id.
		id = new Date().getTime();
	}

	public long getId () {
		return id;
	}

	public boolean isActive() {
		return false;
	}

	/**
	 * Returns whether a download has completed since the last call and resets the flag.
	 */
	public static boolean isRun() {
		boolean temp = isRun.booleanValue();
		isRun = Boolean.FALSE;
		return temp;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public JobDetail createJobDetail() {
		return null;

	}

	public void interrupt() {
	}


	/**
	 * Fails if another instance of the same job class is already executing.
	 */
	public void execute(JobExecutionContext jobContext)
			throws JobExecutionException {

		List jobs = null;
		try {
			jobs = SchedulerUtil.getDefaultScheduler().getCurrentlyExecutingJobs();
		} catch (Exception t) {
			throw new JobExecutionException(t);
		}

		if (jobs != null && jobs.size() > 0) {
			JobExecutionContext context;
			boolean found = false;
			for (int i=0; i<jobs.size(); i++) {
				context = (JobExecutionContext)jobs.get(i);
				// Class names are compared, and the executing list includes this job itself, so
				// one match is expected. For example, with two instances of the same subclass
				// executing, the first match sets found and the second throws.
				if (context.getJobInstance().getClass().getName().equals(this.getClass().getName())) {
					if (found) {
						throw new JobExecutionException("another instance of "+getJobDescription()+" is running!!");
					} else {
						found = true;
					}
				}
			}
		}
	}


	public void addDataListener(DataListener listener) {
	}

	public int getPastMaxWorkCompleted() throws Exception {
		return max;
	}



}
