package com.dorvira.fund.eu.download;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.util.ResourceBundle;

import org.quartz.JobDetail;

/**
 * Quartz Scheduler Job for French fund data downloads.
 */
public class FRFundDownloadJob extends EUFundDownloadJob {

	public static String JOB_NAME = FRFundDownloadJob.class.getName(); // unique job name
	public static String GROUP_NAME = GVSchedulerConstant.ID; // job group name
	
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	
	/**
	 * Prompt for schedule settings
	 */
	public static String HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle, "SchedulePage.schedule.help.fr"); 

		
	
	/**
	 * Constructor 
	 */
	public FRFundDownloadJob() {
		
		// France specifics: country, price URL, date format
		super(EUFundDownloadEngine.COUNTRY_CODE_FRANCE,
				"http://www.morningstar.fr/fundselect/result.aspx?univ=&curiso=&lang=fr-FR&country=FR&MEC=&fundCategory_Id=-1&MSCategory_Id=&countryspecific_category=&BaseCurrency_ISO=&Domicile_ISO=&ManagementFee=&ManagerTenure=&IncOrAcc=-1&YTD=&1Month=&3month=&1year=&3year=&Rating=-1&Std3Year=&Sharpe=&EqSize=0&EqValue=0&sector_id=-1&sector_pct=&pctsector_id=-1&region_id=-1&Region_Pct=&PctRegion_ID=-1&submit1=%A0Rechercher%A0",
				"dd/MM");
	}

	/**
	 * create default job detail
	 * @return JobDetail
	 */
	public JobDetail createJobDetail() {
		JobDetail job = new JobDetail(
				JOB_NAME, // job name
				GROUP_NAME, // job group
				FRFundDownloadJob.class // the java class to execute
			);
		job.getJobDataMap().put(FRFundDownloadJob.PRICE_URL_PROP_NAME, getPriceURL());
		job.getJobDataMap().put(FRFundDownloadJob.COUNTRY_PROP_NAME, country);
		job.getJobDataMap().put(FRFundDownloadJob.DATE_FORMAT_PROP_NAME, dateFormat);
		return job;
	}
	
	
}
