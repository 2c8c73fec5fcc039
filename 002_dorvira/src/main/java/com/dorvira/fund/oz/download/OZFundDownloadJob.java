/*
 * Runs a fund download for a country, Australia by default, as a Quartz job driving an
 * OZFundDownloadEngine. The country chosen at construction is given to the engine at once and
 * stored by createJobDetail in the job data map. At execute time, the map's country value replaces
 * it on the engine. execute runs the parent check, requires the price and country keys, and passes
 * price, manager and details addresses plus the country to the engine before downloading. As in
 * the other job, a finally block logs the end, closes the ORM session and requests garbage
 * collection, even after the early return taken when the parent check fails.
 */
package com.dorvira.fund.oz.download;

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
 * Quartz Scheduler Job for Australian fund data downloads.
 */

public class OZFundDownloadJob extends DefaultDownloadJob {

	public static String JOB_NAME = OZFundDownloadJob.class.getName(); // unique job name
	public static String GROUP_NAME = GVSchedulerConstant.ID; // job group name

	public static String PRICE_URL_PROP_NAME = "priceURL"; // price url
	/**
	 * Unlike the price and country keys, the manager and details keys are read in execute but
	 * never checked for presence.
	 */
	public static String MANAGER_URL_PROP_NAME = "managerURL"; // manager url
	public static String DETAILS_URL_PROP_NAME = "detailsURL"; // details url
	public static String COUNTRY_PROP_NAME = "country";
	
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	
	/**
	 * Prompt for schedule settings
	 */
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.oz"); 
		
	/**
	 * Download engine
	 */
	private OZFundDownloadEngine engine = null;

	/**
	 * Country chosen when the job object is built; it is written into the job data map by
	 * createJobDetail.
	 */
	protected String country = null;

	/**
	 * Constructor 
	 */
	public OZFundDownloadJob() {
		super();
		engine = new OZFundDownloadEngine();
		country = OZFundDownloadEngine.COUNTRY_CODE_AUSTRALIA;
		// Gives the engine a country before execute runs, so a description or listener call made
		// earlier works with a configured engine.
		engine.setCountryCode(country);
	}

	/**
	 * Constructor 
	 * @param country
	 */
	public OZFundDownloadJob(String country) {
		// The caller's country goes to both this field and the engine, so a detail created from
		// this instance carries that country rather than Australia.
		super();
		this.country = country;
		engine = new OZFundDownloadEngine();
		engine.setCountryCode(this.country);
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
				// A failure here returns without rethrowing, so the scheduler sees a normal
				// completion; only a warning is logged.
				super.execute(context);
			} catch (Throwable e) {
				PluginLogManager.getLogger(OZFundDownloadJob.class).warn(e.getMessage(), e);
				return ;
			} 

			// retrieve job parameters
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			// Both keys must be present; a missing one raises an exception that the outer catch
			// logs and wraps a second time.
			if (dataMap == null || !dataMap.containsKey(PRICE_URL_PROP_NAME)
					|| !dataMap.containsKey(COUNTRY_PROP_NAME)) {
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(
	                                    resourceBundle, "error.nullParameter")));

			}
			if (engine == null) {
				engine = new OZFundDownloadEngine();
			}
			engine.setPriceURL(dataMap.getString(PRICE_URL_PROP_NAME));
			// Passed through as read, with no presence check, so an absent key reaches the engine
			// as whatever getString returns for it.
			engine.setManagerURL(dataMap.getString(MANAGER_URL_PROP_NAME));
			engine.setDetailsURL(dataMap.getString(DETAILS_URL_PROP_NAME));
			// Overrides the country set in the constructor, so the data map, not the instance
			// field, decides the country for each run.
			engine.setCountryCode(dataMap.getString(COUNTRY_PROP_NAME));

			// call download
			engine.download();
			isRun = Boolean.TRUE;
		} catch (Exception e) {
			PluginLogManager.getLogger(OZFundDownloadJob.class).error(e.getMessage(), e);
			throw new JobExecutionException(e);
		} finally {
			// Cleanup happens after every outcome; an InfrastructureException from closing the
			// session is logged rather than propagated.
			try {
				// end of Job
				PluginLogManager.getLogger(OZFundDownloadJob.class).info("... end of " + engine.getJobDescription());
				ORMUtil.closeSession();
				System.gc();

			} catch (InfrastructureException e) {
				PluginLogManager.getLogger(OZFundDownloadJob.class).error(e.getMessage(), e);
			}
		}
	}

	/**
	 * add data event listener.
	 * 
	 * @param listener <code>DataListener</code>
	 */
	public void addDataListener(DataListener listener) {
		if (engine != null)
			engine.addDataListener(listener);
	}

	public void interrupt() {
		PluginLogManager.getLogger(OZFundDownloadJob.class).info("...interupted");
		if (engine != null)
			engine.interrupt();
	}

	public String getJobDescription() {
		// Falls back to the class name only when no engine exists.
		String jobdesc = OZFundDownloadJob.JOB_NAME;
		if (engine != null)
			jobdesc = engine.getJobDescription();
		return jobdesc;
	}

	/**
	 * create default job detail
	 * @return JobDetail
	 */
	public JobDetail createJobDetail() {
		JobDetail job = new JobDetail(
				JOB_NAME, // job name
				GROUP_NAME,
				OZFundDownloadJob.class // the java class to execute
			);
		// Default addresses for all four keys, so a detail from this method passes execute's
		// required-key check unchanged.
		job.getJobDataMap().put(OZFundDownloadJob.PRICE_URL_PROP_NAME,
				"http://www.morningstar.com.au/MSToolsMain/FundResults.asp");
		job.getJobDataMap().put(OZFundDownloadJob.MANAGER_URL_PROP_NAME,
				"http://www.morningstar.com.au/MSToolsMain/FundSelector.asp");
		job.getJobDataMap().put(OZFundDownloadJob.DETAILS_URL_PROP_NAME,
				"http://www.morningstar.com.au/MSToolsMain/quicktake.asp?Symbol=");
		// Stores this instance's country, so a job built with the no-arg constructor carries the
		// Australia code, and execute then sets that code on the engine again.
		job.getJobDataMap().put(OZFundDownloadJob.COUNTRY_PROP_NAME, country);
		return job;
	}

}
