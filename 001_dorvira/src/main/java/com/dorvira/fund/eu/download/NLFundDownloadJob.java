/*
 * Sets up a scheduled fund download for the Netherlands. A static block fills the job name,
 * scheduler group, details address and help text. The constructor passes the country code, search
 * address, details address and a day-month date pattern to the parent job. createJobDetail copies
 * this instance's price address, country and date format into a Quartz job data map.
 */
package com.dorvira.fund.eu.download;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.util.ResourceBundle;

import org.quartz.JobDetail;

public class NLFundDownloadJob extends EUFundDownloadJob {
	
	public static String JOB_NAME;	
	public static String GROUP_NAME;
	public static String DETAILS_URL;
	private static ResourceBundle resourceBundle;
	public static String HELP_MESSAGE;	
	
	static {
		JOB_NAME = NLFundDownloadJob.class.getName();
		GROUP_NAME = GVSchedulerConstant.ID;
		DETAILS_URL = "http://www.morningstar.nl/funds/overview.asp?cid=";	
		resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
		// The help text is looked up by key in the bundle loaded on the line above, so that
		// assignment must come first.
		HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.nl");		
	}	
	
	public NLFundDownloadJob() {
		// The pattern "dd-MM" puts the day before the month with no year, so the fifth of March
		// reads 05-03.
		super(EUFundDownloadEngine.COUNTRY_CODE_NETHERLANDS,"http://www.morningstar.nl/fundselect/result.aspx?univ=&curiso=&lang=nl-NL&country=NL&MEC=&fundCategory_Id=-1&MSCategory_Id=&BaseCurrency_ISO=&Domicile_ISO=&CountrySpecific_Attributes=-1&ManagementFee=&ManagerTenure=&IncOrAcc=-1&YTD=&1Month=&3month=&1year=&3year=&Rating=-1&Std3Year=&Sharpe=&EqSize=0&EqValue=0&sector_id=-1&sector_pct=&pctsector_id=-1&region_id=-1&Region_Pct=&PctRegion_ID=-1&submit1=%A0Zoek%A0",DETAILS_URL, "dd-MM");
	}	
	
	public JobDetail createJobDetail() {
		// Quartz creates a new instance of the class given here each time the job fires.
		JobDetail job = new JobDetail(JOB_NAME, GROUP_NAME, NLFundDownloadJob.class);
		job.getJobDataMap().put(PRICE_URL_PROP_NAME, this.getPriceURL());
		job.getJobDataMap().put(COUNTRY_PROP_NAME, country);
		job.getJobDataMap().put(DATE_FORMAT_PROP_NAME, dateFormat);		
		return job;
	}	
	
}
