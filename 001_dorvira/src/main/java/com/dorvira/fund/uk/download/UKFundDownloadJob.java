/*
 * Schedules and runs a job that downloads fund prices through a UKFundDownloadEngine.
 * createJobDetail turns the numbered download-type preferences into price-page addresses stored in
 * the job data map. execute copies those addresses into the engine, runs the download and always
 * closes the ORM session afterwards. The single engine built in the constructor is shared by
 * execute, interrupt, the listener registration and the progress and description getters.
 */
package com.dorvira.fund.uk.download;

import com.dorvira.common.download.DataListener;
import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.download.DownloadEngine;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.exceptions.InfrastructureException;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.util.ResourceBundle;

import org.eclipse.jface.preference.IPreferenceStore;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * This class is to downloud fund price form uk financial website.
 * 
 */
public class UKFundDownloadJob extends DefaultDownloadJob{
	
	public static String JOB_NAME = UKFundDownloadJob.class.getName();
	public static String GROUP_NAME = GVSchedulerConstant.ID;
	
	/**
	 * Client can use these name to match the client side preference device.
	 */	
	public static String DOWNLOAD_TYPE_PROP_NAME = "fund.downloader.uk.download.type";
	/**
	 * These four keys are written into the job data map by createJobDetail and read back by
	 * execute; at least one must be present or execute fails.
	 */
	public static String UNIT_URL_PROP_NAME = "unitURL";
	public static String TRUST_URL_PROP_NAME= "trustURL";
	public static String LIFE_URL_PROP_NAME= "lifeURL";
	public static String OFFSHORE_URL_PROP_NAME= "offshoreURL";
	
	/**
	 * The bundle named by the scheduler ID supplies the help text, the missing-parameter error and
	 * the short type labels that createJobDetail compares preferences against.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(
			resourceBundle, "SchedulePage.schedule.help.uk");
	
	private  UKFundDownloadEngine engine = null;
	
	public UKFundDownloadJob(){
		super();
		this.engine = new UKFundDownloadEngine();
	}
	
	/**
	 * Check whether this fund download job is active.
	 */
	public boolean isActive() {
		// The job always reports itself as inactive, whatever the engine state.
		PluginLogManager.getLogger(UKFundDownloadJob.class).info("...active = false");
		return false;
	}
	
	/**
	 * Get download engine this class uses
	 */
	public DownloadEngine getDownloadEngine() {
		return engine;
	}
	
	/**
	 * execute the job.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try{
			try {
				// A failure here returns early, but the finally block below still runs, so the
				// session is still closed.
				super.execute(context);
			} catch (Throwable t) {
				// a failure of the base job is only logged; the job ends quietly
				PluginLogManager.getLogger(UKFundDownloadJob.class).warn(t.getMessage(), t);
				return;
			}
			
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			// A JobExecutionException thrown here is caught by the outer catch, logged and wrapped
			// again.
			if ((dataMap == null) || (
					(!dataMap.containsKey(UNIT_URL_PROP_NAME)) &&
					(!dataMap.containsKey(LIFE_URL_PROP_NAME)) && 
					(!dataMap.containsKey(TRUST_URL_PROP_NAME)) && 
					(!dataMap.containsKey(OFFSHORE_URL_PROP_NAME)))){
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(
						resourceBundle, "error.nullParameter")));
			}
			
	    	//resource intial
			if (engine != null){
				// Only the addresses present in the map are passed on, so the engine keeps its own
				// values for the other fund types.
				if (dataMap.containsKey(UNIT_URL_PROP_NAME)){
					engine.setUnitTrustPriceURL(dataMap.getString(UNIT_URL_PROP_NAME));
				}
				
				if (dataMap.containsKey(LIFE_URL_PROP_NAME)){
					engine.setLifeFundPriceURL(dataMap.getString(LIFE_URL_PROP_NAME));
				}
				
				if (dataMap.containsKey(OFFSHORE_URL_PROP_NAME)){
					engine.setOffshoreFundPriceURL(dataMap.getString(OFFSHORE_URL_PROP_NAME));
				}
				
				if (dataMap.containsKey(TRUST_URL_PROP_NAME)){
					engine.setInvestmentTrustPriceURL(dataMap.getString(TRUST_URL_PROP_NAME));
				}
				
				// work engine
				engine.download();
				// isRun is set only after download returns normally; any exception skips it.
				isRun = Boolean.TRUE;
			}
		}catch(Exception ex){
			PluginLogManager.getLogger(UKFundDownloadJob.class).error(ex.getMessage(), ex);
			throw new JobExecutionException(ex);
		} finally {
			try {
				PluginLogManager.getLogger(UKFundDownloadJob.class).info("... end of "
								+ engine.getJobDescription());
				// Closing the session can fail with an InfrastructureException, which is logged
				// and not rethrown.
				ORMUtil.closeSession();
				System.gc();
			} catch (InfrastructureException ex) {
				PluginLogManager.getLogger(UKFundDownloadJob.class).error(
						ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Add listener for publishing.
	 * @param listener  download and publish data to this listener
	 */
	public void addDataListener(DataListener listener) {
		// Listeners go to the same engine that execute runs, so data published by a download
		// reaches them.
		if (engine != null)
			engine.addDataListener(listener);
	}
	
	/**
	 * Interrupt and stop this job.
	 */
	public void interrupt() {
		PluginLogManager.getLogger(UKFundDownloadJob.class).info("...interrupted");
		if (engine != null) {
			engine.interrupt();
		}
	}
	
	/**
	 * When data published to all listeners, this method get message from engine
	 * to tell the client that this task is completed.
	 */
	public String getJobDescription() {
		String jobdesc = JOB_NAME;
		// Falls back to the class name when there is no engine.
		if (engine != null)
			jobdesc = engine.getJobDescription();
		
		return jobdesc;
	}
	
	public int getPastMaxWorkCompleted() throws Exception {
		// Without an engine, the inherited max keeps whatever value it last held.
		if (engine != null)
			max = engine.getPastMaxWorkCompleted();
		return max;
	}

	/**
	 * set the job detail.
	 * @return JobDetail
	 */
	public JobDetail createJobDetail() {
		PluginLogManager.getLogger(UKFundDownloadJob.class).info("... create job details");
		JobDetail job =  new JobDetail(JOB_NAME, GROUP_NAME, UKFundDownloadJob.class);		
		String fundType = null;
		int i = 1;
		
		IPreferenceStore preferenceStore = PreferenceUtil.getDefaultPreferenceStore();
		
		// read the numbered download types until the first empty one
		while(true){
			fundType = preferenceStore.getString(DOWNLOAD_TYPE_PROP_NAME + "." + i);
			if ((fundType == null) || (fundType.length() < 1)){
				break;
			}
			
			// Entries matching none of the four labels are skipped but still advance i, and a
			// repeated label just overwrites the same key.
			fundType = fundType.trim();
			if (fundType.equals(ResourceBundleUtil.getResourceString(
					resourceBundle, "unit.short"))){
				job.getJobDataMap().put(UNIT_URL_PROP_NAME, "http://webfund5.financialexpress.net/broadsheet/broadsheet.wsp?unittype=U");
				
			}else if (fundType.equals(ResourceBundleUtil.getResourceString(
					resourceBundle, "life.short"))){
				job.getJobDataMap().put(LIFE_URL_PROP_NAME, "http://webfund5.financialexpress.net/broadsheet/broadsheet.wsp?unittype=L");
				
			}else if (fundType.equals(ResourceBundleUtil.getResourceString(
					resourceBundle, "offshore.short"))){
				job.getJobDataMap().put(OFFSHORE_URL_PROP_NAME, "http://webfund5.financialexpress.net/broadsheet/broadsheet.wsp?unittype=F");
				
			}else if (fundType.equals(ResourceBundleUtil.getResourceString(
					resourceBundle, "trust.short"))){
				job.getJobDataMap().put(TRUST_URL_PROP_NAME, "http://webfund5.financialexpress.net/broadsheet/broadsheet.wsp?unittype=I");
				
			}		
			
			i++;
		}
		
		// i stays at 1 only when the first entry is empty, so the trust and unit addresses become
		// the defaults. If entries exist but none match, the map stays empty and execute will
		// raise the missing-parameter error.
		if( i == 1){
		
			job.getJobDataMap().put(TRUST_URL_PROP_NAME, "http://webfund5.financialexpress.net/broadsheet/broadsheet.wsp?unittype=I");	
			job.getJobDataMap().put(UNIT_URL_PROP_NAME, "http://webfund5.financialexpress.net/broadsheet/broadsheet.wsp?unittype=U");
		}

		return job;		 
	}

}
