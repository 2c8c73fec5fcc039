/*
 * Builds a Quartz job for New Zealand fund downloads by reusing the parent job with the NZ country
 * code and packing price, manager and details URLs plus the country into the job's data map.
 */
package com.dorvira.fund.oz.download;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.util.ResourceBundle;

import org.quartz.JobDetail;

/**
 * Scheduler Job for New Zealand fund data downloads.
 */
public class NZFundDownloadJob extends OZFundDownloadJob {

	public static String JOB_NAME = NZFundDownloadJob.class.getName(); // unique job name
	public static String GROUP_NAME = GVSchedulerConstant.ID; // job group name
	
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	
	/**
	 * Prompt for schedule settings
	 */
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.nz"); 
		
	
	/**
	 * Constructor 
	 */
	public NZFundDownloadJob() {
		super(OZFundDownloadEngine.COUNTRY_CODE_NZ);
	}

	public JobDetail createJobDetail() {
		// Quartz identifies the job by this name and group pair, and JOB_NAME is the class name,
		// so every detail built here shares one identity.
		JobDetail job = new JobDetail(
				JOB_NAME, // job name
				GROUP_NAME, // job group
				NZFundDownloadJob.class // the java class to execute
			);
		job.getJobDataMap().put(NZFundDownloadJob.PRICE_URL_PROP_NAME,
				"http://www.morningstar.com.au/MSToolsMain/FundResults.asp");
		job.getJobDataMap().put(NZFundDownloadJob.MANAGER_URL_PROP_NAME,
				"http://www.morningstar.com.au/MSToolsMain/FundSelector.asp");
		// The URL ends in an empty Symbol= parameter, so it is stored incomplete.
		job.getJobDataMap().put(NZFundDownloadJob.DETAILS_URL_PROP_NAME,
				"http://www.morningstar.com.au/MSToolsMain/quicktake.asp?Symbol=");
		// Stores the inherited country value.
		job.getJobDataMap().put(NZFundDownloadJob.COUNTRY_PROP_NAME, country);
		return job;
	}

}
