/*
 * Sets up the European fund download job for Germany. The constructor hands the German country
 * code, a fixed fund-search URL and the "dd.MM" date format to the parent. createJobDetail copies
 * those three values into the Quartz job data map under the parent's key names, so that execute
 * can read them back at run time.
 */
package com.dorvira.fund.eu.download;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.util.ResourceBundle;

import org.quartz.JobDetail;

public class DEFundDownloadJob extends EUFundDownloadJob {
	public static String JOB_NAME = DEFundDownloadJob.class.getName();
	public static String GROUP_NAME = GVSchedulerConstant.ID;

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	/**
	 * Loaded once, when the class loads, from the scheduler bundle under the German help key.
	 */
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.de");

	/**
	 * Constructor for DEFundDownloadJob.
	 */
	public DEFundDownloadJob() {
		super(EUFundDownloadEngine.COUNTRY_CODE_GERMANY,
		"http://www.morningstarfonds.de/fundselect/result.aspx?univ=&curiso=&lang=de-DE&country=DE&MEC=&fundCategory_Id=-1&MSCategory_Id=&BaseCurrency_ISO=&Domicile_ISO=&ManagementFee=&ManagerTenure=&IncOrAcc=-1&YTD=&1Month=&3month=&1year=&3year=&Rating=-1&Std3Year=&Sharpe=&EqSize=0&EqValue=0&sector_id=-1&sector_pct=&pctsector_id=-1&region_id=-1&Region_Pct=&PctRegion_ID=-1&submit1=%A0Suchen%A0",
				"dd.MM");
	}
	
	public JobDetail createJobDetail() {
		// Registering DEFundDownloadJob.class makes the scheduler build this subclass, so its
		// no-argument constructor supplies the German defaults.
		JobDetail job = new JobDetail(JOB_NAME, GROUP_NAME, DEFundDownloadJob.class);
		job.getJobDataMap().put(PRICE_URL_PROP_NAME, getPriceURL());
		job.getJobDataMap().put(COUNTRY_PROP_NAME, country);
		job.getJobDataMap().put(DATE_FORMAT_PROP_NAME, dateFormat);
		return job;
	}
}
