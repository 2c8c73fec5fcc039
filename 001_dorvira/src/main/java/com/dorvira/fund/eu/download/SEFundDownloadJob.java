/*
 * Configures the Swedish variant of the EU fund download job. The constructor hands the parent a
 * Sweden country code, a search-result price URL, a per-fund details URL base and a "dd/MM" date
 * pattern. createJobDetail then copies the price URL, country and date format into the Quartz job
 * data map under the parent's property names, so a scheduled run can read them back.
 */
package com.dorvira.fund.eu.download;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.util.ResourceBundle;

import org.quartz.JobDetail;

public class SEFundDownloadJob extends EUFundDownloadJob {

	public static String JOB_NAME = SEFundDownloadJob.class.getName();
	public static String GROUP_NAME = GVSchedulerConstant.ID;
	/**
	 * The URL ends at "cid=", so a fund id is appended to form each fund's page address.
	 */
	public static String DETAILS_URL = "http://www.morningstar.se/funds/overview.asp?cid=";
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVSchedulerConstant.ID);
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(
		resourceBundle, "SchedulePage.schedule.help.se");
	
	public SEFundDownloadJob() {
		super(EUFundDownloadEngine.COUNTRY_CODE_SWEDEN,
				"http://www.morningstar.se/fundselect/result.aspx?univ=&curiso=&lang=sv-SE&country=SE&MEC=&fundCategory_Id=-1&MSCategory_Id=&BaseCurrency_ISO=&Domicile_ISO=&CountrySpecific_Attributes=-1&ManagementFee=&ManagerTenure=&IncOrAcc=-1&YTD=&1Month=&3month=&1year=&3year=&Rating=-1&Std3Year=&Sharpe=&EqSize=0&EqValue=0&sector_id=-1&sector_pct=&pctsector_id=-1&region_id=-1&Region_Pct=&PctRegion_ID=-1",
				DETAILS_URL, "dd/MM");
	}
	
	public JobDetail createJobDetail() {
		JobDetail jobDetail = new JobDetail(JOB_NAME, GROUP_NAME,
				SEFundDownloadJob.class);
		jobDetail.getJobDataMap().put(PRICE_URL_PROP_NAME, this.getPriceURL());
		jobDetail.getJobDataMap().put(COUNTRY_PROP_NAME, this.country);
		jobDetail.getJobDataMap().put(DATE_FORMAT_PROP_NAME, this.dateFormat);
		return jobDetail;
	}


}
