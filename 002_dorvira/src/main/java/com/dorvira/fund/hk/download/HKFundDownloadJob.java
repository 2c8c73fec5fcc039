/*
 * Runs a Hong Kong fund price download as a Quartz job by handing a price address from the job
 * data map to an HKFundDownloadEngine. The scheduler calls execute. It first runs the parent's
 * parameter check, then requires the price key, configures the engine, downloads and marks the
 * run. A finally block logs the end, closes the ORM session and requests garbage collection.
 * Listener, interrupt and description calls are forwarded to the same engine instance, and
 * createJobDetail builds the default detail that satisfies execute's key check.
 */
package com.dorvira.fund.hk.download;

import com.dorvira.common.download.DataListener;
import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.exceptions.InfrastructureException;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.util.ResourceBundle;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz Scheduler Job for Hong Kong fund data downloads.
 */
public class HKFundDownloadJob extends DefaultDownloadJob {

	/**
	 * The class name and GROUP_NAME together identify the job in the scheduler, and
	 * createJobDetail registers it under this pair.
	 */
	public static String JOB_NAME = HKFundDownloadJob.class.getName(); // unique job name
	public static String GROUP_NAME = GVSchedulerConstant.ID; // job group name
	
	/**
	 * Key into the JobDataMap; execute rejects a map that lacks it.
	 */
	public static String PRICE_URL_PROP_NAME = "priceURL"; // price url
	/**
	 * Loaded once at class initialisation; it supplies both the help text and the
	 * missing-parameter error message.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	
	/**
	 * Prompt for schedule settings
	 */
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.hk"); 

	/**
	 * Download engine
	 */
	private HKFundDownloadEngine engine = null;

	/**
	 * Constructor
	 */
	public HKFundDownloadJob() {
		super();
		// The engine is built here so that listeners added before execute reach the engine that
		// later downloads, and the finally block in execute has an engine to describe.
		engine = new HKFundDownloadEngine();
	}

	/**
	 * service executed by the scheduler
	 * 
	 * @param context <code>JobExecutionContext</code>
	 * @throws JobExecutionException
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {

		try { // catch all exceptions

			// check job parameters
			try {
				// Any Throwable from the parent check ends the run with only a warning and no
				// exception to the scheduler; the outer finally still runs, so the session is
				// closed even on this early return.
				super.execute(context);
			} catch (Throwable e) {
				PluginLogManager.getLogger(HKFundDownloadJob.class).warn(e.getMessage(), e);
				return ;
			} 

			// retrieve job parameters
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			// This JobExecutionException is itself caught by the outer catch below, logged as an
			// error and wrapped in a second JobExecutionException.
			if (dataMap == null || !dataMap.containsKey(PRICE_URL_PROP_NAME)) {
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(
	                                    resourceBundle, "error.nullParameter")));

			}
			if (engine == null) {
				engine = new HKFundDownloadEngine();
			}
			engine.setPriceURL(dataMap.getString(PRICE_URL_PROP_NAME));

			// call download
			engine.download();
			// Reached only when download returns without throwing.
			isRun = Boolean.TRUE;
		} catch (Exception e) {
			PluginLogManager.getLogger(HKFundDownloadJob.class).error(e.getMessage(), e);
			throw new JobExecutionException(e);
		} finally {
			// Runs on success, failure and early return alike; only an InfrastructureException
			// from the cleanup is swallowed here.
			try {
				// end of Job
				PluginLogManager.getLogger(HKFundDownloadJob.class).info("... end of " + engine.getJobDescription());
				ORMUtil.closeSession();
				System.gc();

			} catch (InfrastructureException e) {
				PluginLogManager.getLogger(HKFundDownloadJob.class).error(e.getMessage(), e);
			}
		}
	}

	public void addDataListener(DataListener listener) {
		if (engine != null)
			engine.addDataListener(listener);
	}

	public void interrupt() {
		PluginLogManager.getLogger(HKFundDownloadJob.class).info("...interupted");
		if (engine != null)
			engine.interrupt();
	}

	/**
	 * Falls back to the class name only when no engine exists.
	 */
	public String getJobDescription() {
		String jobdesc = HKFundDownloadJob.JOB_NAME;
		if (engine != null)
			jobdesc = engine.getJobDescription();
		return jobdesc;
	}

	public JobDetail createJobDetail() {
		JobDetail job = new JobDetail(
				JOB_NAME, // job name
				GROUP_NAME,
				HKFundDownloadJob.class // the java class to execute
			);
		// Seeds the default price address so a job built from this detail passes execute's
		// required-key check.
		job
				.getJobDataMap()
				.put(
						HKFundDownloadJob.PRICE_URL_PROP_NAME,
						"http://hk.morningstar.com/HKG/FUND/TOOL/FUNDSRESULT.ASP?change_needed=EN");
		return job;
	}
}
