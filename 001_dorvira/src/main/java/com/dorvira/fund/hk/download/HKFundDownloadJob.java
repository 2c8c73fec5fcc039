package com.dorvira.fund.hk.download;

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

/**
 * Download job for Hong Kong funds. All work is handed to the one HKFundDownloadEngine held by the
 * job.
 */
public class HKFundDownloadJob extends DefaultDownloadJob {

	/**
	 * ID that uniquely identifies the job to the scheduler
	 */
	public static String JOB_NAME = HKFundDownloadJob.class.getName();
	public static String GROUP_NAME = GVSchedulerConstant.ID;

	/**
	 * The property name of the URL from which the Fund prices are downloaded
	 */
	public static String PRICE_URL_PROP_NAME = "priceURL";
	
	/**
	 * The property name of the URL from which Fund details are downloaded
	 */
	public static String DETAILS_URL_PROP_NAME = "detailsURL";
	
	/**
	 * The property name of the country for which the prices will be downloaded
	 */
	public static String COUNTRY_PROP_NAME = "country";
	
	/**
	 * URL from which the Fund details are downloaded
	 */
	public static String DETAILS_URL = "http://hk.morningstar.com/HKG/FUND/FUNDQT.ASP?country=HKG&change_needed=EN&symbol=";

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVSchedulerConstant.ID);
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle,
			"SchedulePage.schedule.help.hk");

	private HKFundDownloadEngine engine= null;

	/**
	 * Default constructor.
	 * 
	 * 
	 */
	public HKFundDownloadJob() {
		super();
		engine= new HKFundDownloadEngine();
		engine.setCountryCode(HKFundDownloadEngine.COUNTRY_CODE_HONG_KONG);
		engine.setDetailsURL(DETAILS_URL);
	}

	
	
	/**
	 * Instantiates the job object and initializes the engine
	 * 
	 * @param countryCode
	 *            The Country code for which the prices need to be downloaded
	 * @param detailsURL
	 *            The URL from which the Fund details are downloaded
	 * 
	 */
	public HKFundDownloadJob(String countryCode, String detailsURL) {
		super();
		engine= new HKFundDownloadEngine();
		engine.setCountryCode(countryCode);
		engine.setDetailsURL(detailsURL);
	}

	/**
	 * Runs the base job first, then sets up the engine from the job data map and downloads.
	 */
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		try {
			// A failure in the base run is only logged as a warning. The method then returns
			// normally, so the scheduler sees no error and nothing is downloaded.
			try {
				super.execute(jec);
			} catch (Throwable t) {
				// a failing base run ends this job after the cleanup below
				PluginLogManager.getLogger(HKFundDownloadJob.class).warn(
						t.getMessage(), t);
				return;
			}
			JobDataMap jobDataMap = jec.getJobDetail().getJobDataMap();
			// Only the price URL key is required. The exception thrown here goes through the catch
			// below, so it is logged and wrapped once more.
			if (jobDataMap == null
					|| !jobDataMap.containsKey(PRICE_URL_PROP_NAME)) {
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,
						"error.nullParameter")));

			}
			if (this.engine == null) {
				engine= new HKFundDownloadEngine();
			}
			// Map values replace the country code and details URL set by the constructor, so a run
			// takes whatever those entries hold.
			engine.setPriceURL(jobDataMap.getString(PRICE_URL_PROP_NAME));
			engine.setDetailsURL(jobDataMap.getString(DETAILS_URL_PROP_NAME));
			engine.setCountryCode(jobDataMap.getString(COUNTRY_PROP_NAME));
			engine.download();
			// isRun is set only after download returns without an exception.
			this.isRun=Boolean.TRUE;
			PluginLogManager.getLogger(HKFundDownloadJob.class).info(
					".. isRun = "  + this.isRun);
		} catch (Exception e) {
			PluginLogManager.getLogger(HKFundDownloadJob.class).error(
					e.getMessage(), e);
			throw new JobExecutionException(e);
		} finally {
			// This runs on success, on failure and after the early return. A failure while closing
			// the session is only logged and does not replace an exception already being thrown.
			try {
				PluginLogManager.getLogger(HKFundDownloadJob.class).info(
						"... end of " + engine.getJobDescription());
				ORMUtil.closeSession();
				System.gc();
			} catch (InfrastructureException e) {
				PluginLogManager.getLogger(HKFundDownloadJob.class).error(
						e.getMessage(), e);
			}
		}
	}

	/**
	 * Cancels the Download process being performed by this job.
	 * 
	 */
	public void interrupt() {
		PluginLogManager.getLogger(HKFundDownloadJob.class).info(
				"...interupted");
		if (engine != null) {
			// cancel the download process being run by the engine
			engine.interrupt();
		}
	}


	/**
	 * Listeners are attached to the engine; when there is no engine they are dropped.
	 */
	public void addDataListener(DataListener dataListener) {
		if (engine != null) {
			engine.addDataListener(dataListener);
		}
	}

	/**
	 * Returns the short description about this job
	 */
	public String getJobDescription() {
		String description = JOB_NAME;
		if (engine != null) {
			description = engine.getJobDescription();
		}
		return description;
	}

	public DownloadEngine getDownloadEngine() {
		return engine;
	}

	
	/**
	 * execute turns these entries into engine settings, and the price URL entry must be present
	 * there.
	 */
	public JobDetail createJobDetail() {
		JobDetail jobDetail = new JobDetail(JOB_NAME, GROUP_NAME,
				HKFundDownloadJob.class);
		jobDetail.getJobDataMap().put(PRICE_URL_PROP_NAME, "http://hk.morningstar.com/HKG/FUND/TOOL/FUNDSRESULT.ASP?change_needed=EN");
		jobDetail.getJobDataMap().put(DETAILS_URL_PROP_NAME, HKFundDownloadJob.DETAILS_URL);
		jobDetail.getJobDataMap().put(COUNTRY_PROP_NAME, HKFundDownloadEngine.COUNTRY_CODE_HONG_KONG);
		return jobDetail;
	}

	
	
}
