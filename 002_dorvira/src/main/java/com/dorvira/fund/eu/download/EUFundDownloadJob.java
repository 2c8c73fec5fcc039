/*
 * Runs a scheduled fund price download for one country through an EUFundDownloadEngine.
 * createJobDetail stores the URL, country code and date format in the Quartz job data map. On each
 * run, execute checks that all three keys are present, copies them into the engine and calls
 * download. In every case it then logs the end of the job and closes the ORM session in the
 * finally block. Data listeners and interrupts are passed on to the engine.
 */
package com.dorvira.fund.eu.download;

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

public class EUFundDownloadJob extends  DefaultDownloadJob {
	public static String JOB_NAME = EUFundDownloadJob.class.getName();
	public static String GROUP_NAME = GVSchedulerConstant.ID;
	public static String PRICE_URL_PROP_NAME = "priceURL";
	public static String COUNTRY_PROP_NAME = "country";
	public static String DATE_FORMAT_PROP_NAME = "dateFormat";

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.eu");
	private EUFundDownloadEngine engine = null;
	private String priceURL = null; 
	protected String country = null;
	protected String dateFormat = null;

	/**
	 * Constructor for EUFundDownloadJob used by the scheduler.
	 */
	public EUFundDownloadJob() {
		super();
		// Country, URL and date format stay null here; execute fills the engine from the job data
		// map instead.
		engine = new EUFundDownloadEngine();
	}

	/**
	 * Constructor for EUFundDownloadJob.
	 */
	public EUFundDownloadJob(String country, String url, String dateFormat) {
		super();
		this.country = country;
		this.priceURL = url;
		this.dateFormat = dateFormat;

		engine = new EUFundDownloadEngine();
		engine.setCountryCode(this.country);
		engine.setPriceURL(url);
		engine.setDateFormat(dateFormat);
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			try {
				super.execute(context);
			} catch (Throwable t) {
				// another instance is running or the scheduler is unavailable: skip this run
				PluginLogManager.getLogger(EUFundDownloadJob.class).warn(t.getMessage(), t);
				// Returning here still runs the finally block, so the end-of-job log and the
				// session close happen even for a skipped run.
				return;
			}
			JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();

			// All three keys are required. A missing key raises JobExecutionException, which the
			// outer catch logs and wraps again before rethrowing.
			if (jobDataMap == null ||
					!jobDataMap.containsKey(PRICE_URL_PROP_NAME) ||
					!jobDataMap.containsKey(COUNTRY_PROP_NAME) ||
					!jobDataMap.containsKey(DATE_FORMAT_PROP_NAME)) {
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter")));
			}
			if (engine == null) {
				engine = new EUFundDownloadEngine();
			}

			// Values from the data map override whatever the constructor gave the engine, so the
			// map decides what each run downloads.
			engine.setPriceURL(jobDataMap.getString(PRICE_URL_PROP_NAME));
			engine.setCountryCode(jobDataMap.getString(COUNTRY_PROP_NAME));
			engine.setDateFormat(jobDataMap.getString(DATE_FORMAT_PROP_NAME));
			engine.download();
			// isRun is set only once download returns without throwing.
			isRun = Boolean.TRUE;
		} catch (Exception t) {
			PluginLogManager.getLogger(EUFundDownloadJob.class).error(t.getMessage(), t);
			throw new JobExecutionException(t);
		} finally {
			try {
				PluginLogManager.getLogger(EUFundDownloadJob.class).info("... end of "+engine.getJobDescription());

				// Only InfrastructureException is caught here; any other exception from this block
				// propagates out of execute.
				ORMUtil.closeSession();
				System.gc();
			} catch (InfrastructureException e1) {
				PluginLogManager.getLogger(EUFundDownloadJob.class).error(e1.getMessage(), e1);
			}
		}
	}

	public void addDataListener(DataListener l) {
		if (engine != null)
			engine.addDataListener(l);
	}

	public void interrupt() {
		PluginLogManager.getLogger(EUFundDownloadJob.class).info("...interupted");
		if (engine != null) {
			engine.interrupt();
		}
	}

	public String getJobDescription() {
		String jobdesc = JOB_NAME;
		if (engine != null) {
			// Falls back to the class name when there is no engine.
			jobdesc = engine.getJobDescription();
		}
		return jobdesc;
	}

	public JobDetail createJobDetail() {
		JobDetail job = new JobDetail(JOB_NAME, GROUP_NAME, EUFundDownloadJob.class);
		// setPriceURL changes only this field and not the engine, so a new URL reaches a run only
		// through the data map built here.
		job.getJobDataMap().put(PRICE_URL_PROP_NAME, getPriceURL());
		job.getJobDataMap().put(COUNTRY_PROP_NAME, country);
		job.getJobDataMap().put(DATE_FORMAT_PROP_NAME, dateFormat);
		return job;
	}

	public void setPriceURL(String url) {
		this.priceURL = url;
	}

	public String getPriceURL() {
		return priceURL;
	}
}
