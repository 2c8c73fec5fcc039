package com.dorvira.fund.sg.download;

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
 * This class is to download fund price and fund manager name.
 */
public class SGFundDownloadJob extends DefaultDownloadJob{
	
	public static String JOB_NAME = SGFundDownloadJob.class.getName();
	public static String GROUP_NAME = GVSchedulerConstant.ID;
	
	/**
	 * for client to identify the parameter which this job needs 
	 */	
	public static String PRICE_URL_PROP_NAME = "priceURL";
	public static String MANAGER_URL_PROP_NAME = "managerURL";
	public static String PRICE_URL = "http://www.fundsupermart.com/main/fundinfo/dailyPrices.tpl"; 
	public static String MANAGER_URL = "http://www.fundsupermart.com/main/fundinfo/viewAmg.tpl?id="; 
	
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(
			resourceBundle, "SchedulePage.schedule.help.sg");
	
	private  SGFundDownloadEngine engine = null;
	
	public SGFundDownloadJob(){
		super();
		this.engine = new SGFundDownloadEngine();
		engine.setPriceURL(PRICE_URL);
		engine.setManagerURL(MANAGER_URL);
	}
	
	/**
	 * Get download engine this class uses
	 */
	public DownloadEngine getDownloadEngine() {
		return engine;
	}
	
	/**
	 * Check whether this fund download job is active.
	 * this plugin is not active.
	 */
	public boolean isActive() {
		PluginLogManager.getLogger(SGFundDownloadJob.class).info("...active = false");
		return false;
	}
	
	/**
	 * Execute the job.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try{
			try {
				super.execute(context);
			} catch (Throwable t) {
				// a failure of the base job is only logged; the job ends quietly
				PluginLogManager.getLogger(SGFundDownloadJob.class).warn(t.getMessage(), t);
				return;
			}
			
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			if ((dataMap == null) 
					|| !dataMap.containsKey(PRICE_URL_PROP_NAME)
					|| !dataMap.containsKey(MANAGER_URL_PROP_NAME)){
				throw new JobExecutionException(new Exception(ResourceBundleUtil.getResourceString(
						resourceBundle, "error.nullParameter")));
			}
	    	//resource intial
			if (engine == null) {
				engine = new SGFundDownloadEngine(dataMap.getString(PRICE_URL_PROP_NAME));
			} else {
				engine.setPriceURL(dataMap.getString(PRICE_URL_PROP_NAME));
			}
				
			String managerURL = dataMap.getString(MANAGER_URL_PROP_NAME);				
			engine.setManagerURL(managerURL);
							
			// work engine
			engine.download();
			isRun = Boolean.TRUE;
		}catch(Exception ex){
			PluginLogManager.getLogger(SGFundDownloadJob.class).error(ex.getMessage(), ex);
			throw new JobExecutionException(ex);
		} finally {
			try {
				PluginLogManager.getLogger(SGFundDownloadJob.class).info("... end of "
								+ engine.getJobDescription());
				ORMUtil.closeSession();
				System.gc();
			} catch (InfrastructureException ex) {
				PluginLogManager.getLogger(SGFundDownloadJob.class).error(
						ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Add listener for publishing.
	 * @param listener  download and publish data to this listener
	 */
	public void addDataListener(DataListener listener) {
		if (engine != null)
			engine.addDataListener(listener);
	}
	
	/**
	 * Interrupt and stop this job.
	 */
	public void interrupt() {
		PluginLogManager.getLogger(SGFundDownloadJob.class).info("...interrupted");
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
		if (engine != null)
			jobdesc = engine.getJobDescription();
		
		return jobdesc;
	}
	
	/**
	 * Maximum work completed, taken from the engine when there is one.
	 */
	public int getPastMaxWorkCompleted() throws Exception {
		if (engine != null)
			max = engine.getPastMaxWorkCompleted();
		return max;
	}

	/**
	 * set the job detail.
	 * @return JobDetail
	 */
	public JobDetail createJobDetail() {
		JobDetail job =  new JobDetail(JOB_NAME, GROUP_NAME, SGFundDownloadJob.class);				
		job.getJobDataMap().put(PRICE_URL_PROP_NAME, "http://www.fundsupermart.com/main/fundinfo/dailyPrices.tpl");
		job.getJobDataMap().put(MANAGER_URL_PROP_NAME, "http://www.fundsupermart.com/main/fundinfo/viewAmg.tpl?id=");
		return job;		 
	}

}
