package com.dorvira.fund.it.download;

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

public class ITFundDownloadJob extends DefaultDownloadJob {
	// keys of the values stored in the Quartz job data map
	public static String JOB_NAME;
	public static String GROUP_NAME;
	public static String PRICE_URL_PROP_NAME;
	public static String COUNTRY_PROP_NAME;
	public static String DATE_FORMAT_PROP_NAME;
	public static String DETAILS_URL = "http://www.morningstar.it/funds/overview.asp?cid=";

	// help message for the scheduler page
	private static ResourceBundle resourceBundle;
	public static String HELP_MESSAGE;

	private ITFundDownloadEngine engine = null;
	private String priceURL = null;
	
	protected String country = null;
	protected String dateFormat = null;

	static {
		JOB_NAME = ITFundDownloadJob.class.getName();
		GROUP_NAME = GVSchedulerConstant.ID;

		PRICE_URL_PROP_NAME = "priceURL";
		COUNTRY_PROP_NAME = "country";
		DATE_FORMAT_PROP_NAME = "dateFormat";
		
		resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
		HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.it");
	}

	/**
	 * Constructor
	 */
	public ITFundDownloadJob() {
		this.country = ITFundDownloadEngine.COUNTRY_CODE_ITALY;
		this.priceURL = "http://www.morningstar.it/fundselect/result.aspx?univ=&curiso=&lang=it-IT&country=&MEC=&fundCategory_Id=-1&" +
				"MSCategory_Id=&CountrySpecific_Attributes=-1&YTD=&1year=&3year=&Rating=-1&region_id=-1&submit1=%A0Cerca%A0";
		this.dateFormat = "dd/MM";
		
		engine = new ITFundDownloadEngine();
		engine.setCountryCode(country);
		engine.setPriceURL(priceURL);
		engine.setDateFormat(dateFormat);
		engine.setDetailsURL(DETAILS_URL);
	}

	// This is the job Quartz runs
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			try {
				checkConcurrentJobs();
			} catch (Throwable t) {
				PluginLogManager.getLogger(ITFundDownloadJob.class).warn(t.getMessage(), t);
				return;
			}

			// read the parameters from the job data map
			JobDataMap map = context.getJobDetail().getJobDataMap();
			if (map == null || !map.containsKey(PRICE_URL_PROP_NAME) || !map.containsKey(COUNTRY_PROP_NAME) || !map.containsKey(DATE_FORMAT_PROP_NAME)) {
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter")));
			}

			
			// create a new engine if one is not created
			if (engine == null) {
				engine = new ITFundDownloadEngine();
			}

			// assign the parameter to engine 
			engine.setPriceURL(map.getString(PRICE_URL_PROP_NAME));
			engine.setCountryCode(map.getString(COUNTRY_PROP_NAME));
			engine.setDateFormat(map.getString(DATE_FORMAT_PROP_NAME));

			// start the engine
			engine.download();

			// mark job is run successfully
			isRun = Boolean.TRUE;
		} catch (Exception e) {
			PluginLogManager.getLogger(ITFundDownloadJob.class).error(e.getMessage(), e);
			
			// throw back to Quartz Scheduler
			throw new JobExecutionException(e);
		} finally {
			// log end of the job
			try {
				PluginLogManager.getLogger(ITFundDownloadJob.class).info("... end of " + engine.getJobDescription());
				
				// close the ORM session and ask java to do garbage collection
				ORMUtil.closeSession();
				System.gc();
			} catch (InfrastructureException e) {
				PluginLogManager.getLogger(ITFundDownloadJob.class).error(e.getMessage(), e);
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
		PluginLogManager.getLogger(ITFundDownloadJob.class).info("...interupted");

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
		JobDetail job = new JobDetail(JOB_NAME, GROUP_NAME, ITFundDownloadJob.class);

		job.getJobDataMap().put(PRICE_URL_PROP_NAME, getPriceURL());
		job.getJobDataMap().put(COUNTRY_PROP_NAME, this.country);
		job.getJobDataMap().put(DATE_FORMAT_PROP_NAME, this.dateFormat);
		
		return job;
	}

	// setting price URL
	public void setPriceURL(String url) {
		priceURL = url;
	}

	// getting price URL
	public String getPriceURL() {
		return priceURL;
	}

	// return engine
	public DownloadEngine getDownloadEngine() {
		return engine;
	}
}
