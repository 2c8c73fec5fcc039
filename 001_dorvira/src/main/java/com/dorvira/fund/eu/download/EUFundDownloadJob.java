/*
 * Runs a scheduled fund-price download through Quartz. A constructor builds and configures a
 * download engine. execute first runs the base download job, then reconfigures that engine from
 * the job's data map and starts the download. The engine field is the shared state, and
 * getDownloadEngine, addDataListener, interrupt and getJobDescription delegate to it.
 * createJobDetail writes the price URL, country and date format into a JobDetail, so a later
 * execute finds the three keys it requires. After each execute, whether it succeeded, failed or
 * returned early, the ORM session is closed.
 */
package com.dorvira.fund.eu.download;

import com.dorvira.common.download.DataListener;
import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.download.DownloadEngine;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.exceptions.InfrastructureException;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.it.download.ITFundDownloadEngine;

import java.util.ResourceBundle;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class EUFundDownloadJob extends DefaultDownloadJob {
	
	public static String JOB_NAME;	
	public static String GROUP_NAME;
	public static String PRICE_URL_PROP_NAME;
	public static String COUNTRY_PROP_NAME;
	public static String DATE_FORMAT_PROP_NAME;
	public static String DETAILS_URL_PROP_NAME;
	private static ResourceBundle resourceBundle;
	public static String HELP_MESSAGE;	
	
	static {
		// Fully qualified class name; each subclass declares its own JOB_NAME, which hides this
		// one rather than replacing it.
		JOB_NAME = EUFundDownloadJob.class.getName();
		GROUP_NAME = GVSchedulerConstant.ID;
		// Keys of the job data map; execute requires the first three and treats the details URL as
		// optional.
		PRICE_URL_PROP_NAME = "priceURL";
		COUNTRY_PROP_NAME = "country";		
		DATE_FORMAT_PROP_NAME = "dateFormat";
		DETAILS_URL_PROP_NAME = "detailsURL";		
		resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
		HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.eu");					
	}				
	
	private EUFundDownloadEngine engine = null;
	
	private String priceURL = null;
	protected String country = null;
	protected String dateFormat = null;
	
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
	
	public EUFundDownloadJob(String country, String url, String dateFormat, boolean useCharsetForDetails) {
		super();
		this.country = country;
		this.priceURL = url;
		this.dateFormat = dateFormat;
		engine = new EUFundDownloadEngine();
		engine.setCountryCode(this.country);
		engine.setPriceURL(url);
		engine.setDateFormat(dateFormat);
		engine.setUseCharsetForDetails(useCharsetForDetails);
	}	
	
	/**
	 * Picks the engine by country: the Italian code gets ITFundDownloadEngine, which must be a
	 * subtype of EUFundDownloadEngine to fit the field, while null or any other country gets the
	 * base engine.
	 */
	public EUFundDownloadJob(String country, String url, String detailsURL, String dateFormat) {
		super();
		this.country = country;
		this.priceURL = url;
		this.dateFormat = dateFormat;
		if (country != null && country.equals(ITFundDownloadEngine.COUNTRY_CODE_ITALY)) {
			engine = new ITFundDownloadEngine();	
		} else {
			engine = new EUFundDownloadEngine();
		}
		engine.setCountryCode(this.country);
		engine.setPriceURL(url);
		engine.setDateFormat(dateFormat);
		engine.setDetailsURL(detailsURL);
	}	
	
	/**
	 * @return is return an instance of EUFundDownloadEngine
	 */
	public DownloadEngine getDownloadEngine() {
		return this.engine;
	}
	
	@SuppressWarnings({ "unchecked", "deprecation" })
	public void execute(JobExecutionContext context)
		throws JobExecutionException {
		try {
			try {
				super.execute(context);
			} catch (Throwable t) {
				// a failure of the base job is only logged and ends this run
				PluginLogManager.getLogger(EUFundDownloadJob.class).warn(t.getMessage(), t);
				return;
			}
			// Values in the map override those passed to the constructor, so the engine downloads
			// whatever the JobDetail carries.
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			if (dataMap != null && dataMap.containsKey(PRICE_URL_PROP_NAME) && dataMap.containsKey(COUNTRY_PROP_NAME) && dataMap.containsKey(DATE_FORMAT_PROP_NAME)) {
				if (engine == null) {
					engine = new EUFundDownloadEngine();
				}
				engine.setPriceURL(dataMap.getString(PRICE_URL_PROP_NAME));
				engine.setCountryCode(dataMap.getString(COUNTRY_PROP_NAME));
				engine.setDateFormat(dataMap.getString(DATE_FORMAT_PROP_NAME));
				// createJobDetail never stores a details URL, so unless the key is added elsewhere
				// the engine keeps the one given to its constructor.
				if (dataMap.containsKey(DETAILS_URL_PROP_NAME)) {
					engine.setDetailsURL(dataMap.getString(DETAILS_URL_PROP_NAME));
				}
				engine.download();
				isRun = Boolean.TRUE;
			} else {
				// This exception is caught by the handler below, logged, and wrapped once more in
				// a new JobExecutionException.
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter")));
			}
		} catch (Exception e) {
			PluginLogManager.getLogger(EUFundDownloadJob.class).error(e.getMessage(), e);
			throw new JobExecutionException(e);
		} finally {	
			// Also runs after the early return above, so the session is closed even when the base
			// job fails.
			try {
				PluginLogManager.getLogger(EUFundDownloadJob.class).info(new StringBuffer("... end of ").append(engine.getJobDescription()).toString());
				ORMUtil.closeSession();
				System.gc();
			} catch (InfrastructureException e) {
				PluginLogManager.getLogger(EUFundDownloadJob.class).error(e.getMessage(), e);
			}				
		}		
	}
	
	public void addDataListener(DataListener dataListener) {
		if (engine != null) {
			engine.addDataListener(dataListener);
		}	
	}	
	
	public void interrupt() {
		PluginLogManager.getLogger(EUFundDownloadJob.class).info("...interupted");
		if (engine != null) {
			engine.interrupt();
		}
	}	
	
	public String getJobDescription() {
		// Falls back to this class's JOB_NAME; the static field is bound here, so a subclass
		// instance still gets this class's name, not its own.
		String jobdesc = JOB_NAME;
		if (engine != null) {
			jobdesc = engine.getJobDescription();
		}	
		return jobdesc;	
	}	
	
	public JobDetail createJobDetail() {
		// Copies the current field values, so setPriceURL must be called before this for the new
		// URL to reach the detail.
		JobDetail job = new JobDetail(JOB_NAME, GROUP_NAME, EUFundDownloadJob.class);
		job.getJobDataMap().put(PRICE_URL_PROP_NAME, this.getPriceURL());		
		job.getJobDataMap().put(COUNTRY_PROP_NAME, country);	
		job.getJobDataMap().put(DATE_FORMAT_PROP_NAME, dateFormat);			
		return job;
	}		
		
	/**
	 * Changes only the field read by createJobDetail; the engine keeps its URL until execute reads
	 * the map.
	 */
	public void setPriceURL(String priceURL) {
		this.priceURL = priceURL;
	}
	
	public String getPriceURL() {
		return priceURL;
	}
	
}
