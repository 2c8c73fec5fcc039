/*
 * Runs the Hong Kong fund download logic for Taiwan. The constructor passes the Taiwan country
 * code and a Taiwan details URL to HKFundDownloadJob and keeps a reference to the engine the
 * parent built, so this class and its parent work on one engine object. createJobDetail fills the
 * job data map with a Taiwan price URL, details URL and country under the parent's keys, which the
 * inherited execute reads at run time. The methods ending in 2 mirror the parent's versions but
 * use fixed Taiwan settings.
 */
package com.dorvira.fund.hk.download;

import com.dorvira.common.download.DataListener;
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

public class TWFundDownloadJob extends HKFundDownloadJob {
	/**
	 * ID that uniquely identifies the job to the scheduler
	 */
	public static String JOB_NAME = TWFundDownloadJob.class.getName();
	public static String GROUP_NAME = GVSchedulerConstant.ID;

	/**
	 * The property name of the URL from which the Fund prices are downloaded
	 */
	public static String PRICE_URL_PROP_NAME = "priceURL";

	/**
	 * URL from which the Fund details are downloaded
	 */
	public static String DETAILS_URL = "http://tw.morningstar.com/HKG/FUND/FUNDQT.ASP?country=HKG&change_needed=EN&symbol=";

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVSchedulerConstant.ID);
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle,
			"SchedulePage.schedule.help.tw");

	/**
	 * Hides the parent's private engine field; the constructor sets it to the same object the
	 * parent holds.
	 */
	private HKFundDownloadEngine engine= null;

	/**
	 * Instantiates the job object and initializes the engine
	 */
	public TWFundDownloadJob() {
		super(HKFundDownloadEngine.COUNTRY_CODE_TAIWAN, TWFundDownloadJob.DETAILS_URL);
		engine = (HKFundDownloadEngine) getDownloadEngine(); // the one HKFundDownloadJob runs
	}

	/**
	 * Runs the inherited execute first, which already downloads using the job data map, then
	 * downloads again with the Taiwan constants. Any Throwable from the first run is logged as a
	 * warning and returns, and the outer finally still closes the ORM session.
	 */
	public void execute2(JobExecutionContext jec) throws JobExecutionException {
		try {
			try {
				super.execute(jec);
			} catch (Throwable t) {
				// a failing base run ends this job after the cleanup below
				PluginLogManager.getLogger(TWFundDownloadJob.class).warn(
						t.getMessage(), t);
				return;
			}
			JobDataMap jobDataMap = jec.getJobDetail().getJobDataMap();
			// The key checked is "priceURL", the same string the parent stores and reads the price
			// URL under.
			if (jobDataMap == null
					|| !jobDataMap.containsKey(PRICE_URL_PROP_NAME)) {
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,
						"error.nullParameter")));

			}
			if (this.engine == null) {
				engine= new HKFundDownloadEngine();
			}
			engine.setPriceURL(jobDataMap.getString(PRICE_URL_PROP_NAME));
			// Unlike the parent, the details URL and country come from constants rather than the
			// data map, so only the price URL is taken from the job detail.
			engine.setDetailsURL(TWFundDownloadJob.DETAILS_URL);
			engine.setCountryCode(HKFundDownloadEngine.COUNTRY_CODE_TAIWAN);
			engine.download();
			this.isRun=Boolean.TRUE;
			PluginLogManager.getLogger(TWFundDownloadJob.class).info(
					".. isRun = "  + this.isRun);
		} catch (Exception e) {
			PluginLogManager.getLogger(TWFundDownloadJob.class).error(
					e.getMessage(), e);
			throw new JobExecutionException(e);
		} finally {
			try {
				PluginLogManager.getLogger(TWFundDownloadJob.class).info(
						"... end of " + engine.getJobDescription());
				// Runs on every exit path, including the early return after a failed base run.
				ORMUtil.closeSession();
				System.gc();
			} catch (InfrastructureException e) {
				PluginLogManager.getLogger(TWFundDownloadJob.class).error(
						e.getMessage(), e);
			}
		}
	}

	public void addDataListener(DataListener dataListener) {
		if (engine != null) {
			engine.addDataListener(dataListener);
		}
	}

	/**
	 * Cancels the Download process being performed by this job.
	 * 
	 */
	public void interrupt2() {
		PluginLogManager.getLogger(TWFundDownloadJob.class).info(
				"...interupted");
		if (engine != null) {
			// cancel the download process being run by the engine
			engine.interrupt();
		}
	}
	
	public DownloadEngine getDownloadEngine2() {
		return engine;
	}

	/**
	 * Returns the short description about this job
	 */
	public String getJobDescription2() {
		String description = JOB_NAME;
		if (engine != null) {
			description = engine.getJobDescription();
		}
		return description;
	}
	
	/**
	 * Uses this class's name as the job name, so its key differs from the Hong Kong job while the
	 * group is shared.
	 */
	public JobDetail createJobDetail() {
		JobDetail jobDetail = new JobDetail(JOB_NAME, GROUP_NAME,
				TWFundDownloadJob.class);
		jobDetail.getJobDataMap().put(PRICE_URL_PROP_NAME, "http://tw.morningstar.com/HKG/FUND/TOOL/FUNDSRESULT.ASP?change_needed=EN");
		jobDetail.getJobDataMap().put(HKFundDownloadJob.DETAILS_URL_PROP_NAME, TWFundDownloadJob.DETAILS_URL);
		jobDetail.getJobDataMap().put(HKFundDownloadJob.COUNTRY_PROP_NAME, HKFundDownloadEngine.COUNTRY_CODE_TAIWAN);
		return jobDetail;
	}

}
