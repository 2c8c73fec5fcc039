package com.dorvira.fund.oz.download;

import com.dorvira.common.download.DataListener;
import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.download.DownloadEngine;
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

public class OZFundDownloadJob extends DefaultDownloadJob {
	// keys of the values stored in the Quartz job data map
	public static String JOB_NAME;
	public static String GROUP_NAME;
	public static String PRICE_URL_PROP_NAME;
	public static String MANAGER_URL_PROP_NAME;
	public static String DETAILS_URL_PROP_NAME;
	public static String COUNTRY_PROP_NAME;
	public static String DETAILS_URL = "http://www.morningstar.com.au/MSToolsMain/quicktake.asp?Symbol=";

	// help message for the scheduler page
	private static ResourceBundle resourceBundle;
	public static String HELP_MESSAGE;

	private OZFundDownloadEngine engine = null;
	
	protected String country = null;

	static {
		JOB_NAME = OZFundDownloadJob.class.getName();
		GROUP_NAME = GVSchedulerConstant.ID;

		PRICE_URL_PROP_NAME = "priceURL";
		MANAGER_URL_PROP_NAME = "managerURL";
		DETAILS_URL_PROP_NAME = "detailsURL";
		
		COUNTRY_PROP_NAME = "country";
		
		resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
		HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.oz");
	}

	/**
	 * Constructor
	 */
	public OZFundDownloadJob() {
		engine = new OZFundDownloadEngine();
		
		this.country = OZFundDownloadEngine.COUNTRY_CODE_AUSTRALIA;
		engine.setCountryCode(country);
		engine.setDetailsURL(DETAILS_URL);
	}
	
	/**
	 * Constructor
	 * @param country country code passed to the engine
	 */
	public OZFundDownloadJob(String country) {
		this.country = country;
		engine = new OZFundDownloadEngine();
		engine.setCountryCode(this.country);
		engine.setDetailsURL(DETAILS_URL);
	}

	// This is the job Quartz runs
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			try {
				super.execute(context);
			} catch (Throwable t) {
				PluginLogManager.getLogger(OZFundDownloadJob.class).warn(t.getMessage(), t);
				return;
			}

			// read the parameters from the job data map
			JobDataMap map = context.getJobDetail().getJobDataMap();
			if (map == null || !map.containsKey(PRICE_URL_PROP_NAME) || !map.containsKey(COUNTRY_PROP_NAME)) {
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter")));
			}

			// create a new engine if one is not created
			if (engine == null) {
				engine = new OZFundDownloadEngine();
			}

			// assign the parameter to engine 
			engine.setPriceURL(map.getString(PRICE_URL_PROP_NAME));
			engine.setManagerURL(map.getString(MANAGER_URL_PROP_NAME));
			
			engine.setDetailsURL(map.getString(DETAILS_URL_PROP_NAME));
			
			engine.setCountryCode(map.getString(COUNTRY_PROP_NAME));

			// start the engine
			engine.download();
			
			// mark job is run successfully
			isRun = Boolean.TRUE;
		} catch (Exception e) {
			PluginLogManager.getLogger(OZFundDownloadJob.class).error(e.getMessage(), e);
			
			// throw back to Quartz Scheduler
			throw new JobExecutionException(e);
		} finally {
			// log end of the job
			try {
				PluginLogManager.getLogger(OZFundDownloadJob.class).info("... end of " + engine.getJobDescription());
				
				// close the ORM session and ask java to do garbage collection
				ORMUtil.closeSession();
				System.gc();
			} catch (InfrastructureException e) {
				PluginLogManager.getLogger(OZFundDownloadJob.class).error(e.getMessage(), e);
			}
		}
	}

	public void addDataListener(DataListener listener) {
		// assign the data listener to engine
		if (engine != null) {
			engine.addDataListener(listener);
		}
	}

	// stops a running job
	public void interrupt() {
		PluginLogManager.getLogger(OZFundDownloadJob.class).info("...interupted");

		// notify engine to interrupts a running job
		if (engine != null) {
			engine.interrupt();
		}
	}

	// return job name
	public String getJobDescription() {
		String jobdesc = JOB_NAME;
		if (engine != null) {
			jobdesc = engine.getJobDescription();
		}
		return jobdesc;
	}

	// create JobDetail for Quartz Scheduler
	public JobDetail createJobDetail() {
		JobDetail job = new JobDetail(JOB_NAME, GROUP_NAME, OZFundDownloadJob.class);

		job.getJobDataMap().put(PRICE_URL_PROP_NAME, "http://www.morningstar.com.au/MSToolsMain/FundResults.asp");
		job.getJobDataMap().put(MANAGER_URL_PROP_NAME, "http://www.morningstar.com.au/MSToolsMain/FundSelector.asp");
		job.getJobDataMap().put(DETAILS_URL_PROP_NAME, DETAILS_URL);
		
		job.getJobDataMap().put(COUNTRY_PROP_NAME, this.country);
		return job;
	}

	// return engine
	public DownloadEngine getDownloadEngine() {
		return engine;
	}
}
