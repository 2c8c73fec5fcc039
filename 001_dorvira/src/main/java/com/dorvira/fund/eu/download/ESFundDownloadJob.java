/*
 * Supplies the Quartz job configuration for downloading fund prices for
 * EUFundDownloadEngine.COUNTRY_CODE_SPAIN. Its static block, constructor and createJobDetail
 * follow the same steps as the other country jobs in this package, except that the JobDetail also
 * carries the details URL.
 */
package com.dorvira.fund.eu.download;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.util.ResourceBundle;

import org.quartz.JobDetail;

/**
 * The Job based on Quartz scheduling package for downloading Spain Fund Prices.
 *
 */

public class ESFundDownloadJob extends EUFundDownloadJob{

    public static String JOB_NAME;

    public static String GROUP_NAME;

    public static String DETAILS_URL = "http://www.morningstar.es/funds/overview.asp?cid=";

    private static ResourceBundle resourceBundle;

    public static String HELP_MESSAGE;

    static {
        JOB_NAME = ESFundDownloadJob.class.getName();
        GROUP_NAME = GVSchedulerConstant.ID;
        resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
        HELP_MESSAGE = ResourceBundleUtil.getResourceString(resourceBundle,
                "SchedulePage.schedule.help.es");
    }

    public ESFundDownloadJob(){
        // The date pattern dd/MM turns 25 March into 25/03. The search URL is passed to the
        // superclass unchanged.
        super(EUFundDownloadEngine.COUNTRY_CODE_SPAIN,
                "http://www.morningstar.es/fundselect/result.aspx?univ=&curiso=&lang=es-ES&country=ES&MEC=&fundCategory_Id=-1&MSCategory_Id=&BaseCurrency_ISO=&Domicile_ISO=&CountrySpecific_Attributes=-1&ManagementFee=&ManagerTenure=&IncOrAcc=-1&YTD=&1Month=&3month=&1year=&3year=&Rating=-1&Std3Year=&Sharpe=&EqSize=0&EqValue=0&sector_id=-1&sector_pct=&pctsector_id=-1&region_id=-1&Region_Pct=&PctRegion_ID=-1&submit1=%C2%A0Buscar%C2%A0",
                DETAILS_URL, "dd/MM");
    }

    /**
     * Create a JobDetail for the Job
     */
    public JobDetail createJobDetail(){
    	JobDetail jobDetail = new JobDetail(JOB_NAME, GROUP_NAME, ESFundDownloadJob.class);
    	jobDetail.getJobDataMap().put(PRICE_URL_PROP_NAME, getPriceURL());
    	jobDetail.getJobDataMap().put(COUNTRY_PROP_NAME, country);
    	jobDetail.getJobDataMap().put(DATE_FORMAT_PROP_NAME, dateFormat);
    	// This extra entry under DETAILS_URL_PROP_NAME means code reading this job's data map gets
    	// the details prefix as well.
    	jobDetail.getJobDataMap().put(DETAILS_URL_PROP_NAME, DETAILS_URL);
        return jobDetail;
    }

}
