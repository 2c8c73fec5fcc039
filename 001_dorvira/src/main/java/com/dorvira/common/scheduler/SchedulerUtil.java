/*
 * Lazily builds one process-wide Quartz scheduler and lets callers find or interrupt jobs that are
 * currently executing on it. init() creates a StdSchedulerFactory and caches its scheduler in a
 * static field. getDefaultScheduler() runs init() only while that field is null, so the other
 * methods share one instance. getRunningJob and interruptAllJobs both walk that scheduler's list
 * of executing job contexts.
 */
package com.dorvira.common.scheduler;

import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.log.PluginLogManager;

import java.io.InputStream;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerUtil {

	// the extension point properties file.
	public static String CUSTOM_CONFIG_FILENAME = "custom.quartz.properties";

	public static String SAMPLE_CONFIG_FILENAME = "sample.quartz.properties";

	public static String CUSTOM_CONFIG_DIR = "custom";
	private static StdSchedulerFactory sf = null;
	private static Scheduler sched = null;

	/**
	 * Creates the scheduler, using the custom configuration file when it is on the classpath.
	 * @throws SchedulerException 
	 */
	public static void init() throws SchedulerException {
		// determine if we ought to use a custom configuration file
		InputStream in = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(CUSTOM_CONFIG_FILENAME);
		if (in != null) {
			// Set before the factory is built so that Quartz loads the custom resource instead of
			// its default properties; when the resource is absent the property is left as it was.
			System.setProperty("org.quartz.properties", CUSTOM_CONFIG_FILENAME);
		}
		sf = new StdSchedulerFactory();
		sched = sf.getScheduler();
	}

	public static Scheduler getDefaultScheduler() throws SchedulerException {
		if (sched == null)
			init();
		return sched;
	}

	public static Object getRunningJob(Class jobClass) throws SchedulerException {
		Object job = null;

		Scheduler sched = getDefaultScheduler();
		if (sched == null || jobClass == null) {
			return job;
		}

		sched = getDefaultScheduler();
		List jobs = sched.getCurrentlyExecutingJobs();

		if (jobs != null && jobs.size() > 0) {
			JobExecutionContext context;
			for (int i=0; i<jobs.size(); i++) {
				context = (JobExecutionContext)jobs.get(i);
				// This is an exact class match, so a subclass instance does not match its parent
				// class; the first match is returned, and null comes back when nothing matches.
				if (context.getJobInstance().getClass().equals(jobClass)) {
					job = context.getJobInstance();
					return job;
				}
			}
		}

		return job;
	}

	/**
	 * 
	 * Interrupts every currently executing DefaultDownloadJob.
	 * 
	 * @throws SchedulerException
	 */
	public static void interruptAllJobs() throws SchedulerException {
		Scheduler sched = getDefaultScheduler();
		DefaultDownloadJob job = null;
		if (sched == null) {
			return;
		}

		sched = getDefaultScheduler();
		List jobs = sched.getCurrentlyExecutingJobs();

		if (jobs != null && jobs.size() > 0) {
			JobExecutionContext context;
			for (int i=0; i<jobs.size(); i++) {
				context = (JobExecutionContext)jobs.get(i);
				// Unlike getRunningJob, instanceof also picks up subclasses; the base class
				// interrupt() has an empty body, so any effect comes from an override.
				if (context.getJobInstance() instanceof com.dorvira.common.download.DefaultDownloadJob) {
					job = (DefaultDownloadJob)context.getJobInstance();
					job.interrupt();
					PluginLogManager.getLogger(SchedulerUtil.class).info("...interrupted "+job.getJobDescription());
				}
			}
		}
	}
}
