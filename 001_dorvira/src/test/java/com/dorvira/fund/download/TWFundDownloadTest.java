/*
 * Runs the HK engine of the Taiwanese job against the sites server and checks the tw funds keyed
 * by symbol, each with its nav as the close on its list date, left unchanged.
 */
package com.dorvira.fund.download;

import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.hk.download.HKFundDownloadEngine;
import com.dorvira.fund.hk.download.HKFundDownloadJob;
import com.dorvira.fund.hk.download.TWFundDownloadJob;

import org.junit.Test;
import org.quartz.JobDataMap;

/** The HK engine on Morningstar Taiwan, through the Taiwanese job. */
public class TWFundDownloadTest extends DownloadTestSupport {

	@Test
	public void downloadsTheTaiwaneseFundsAndQuotes() throws Exception {
		TWFundDownloadJob job = new TWFundDownloadJob();
		HKFundDownloadEngine engine = (HKFundDownloadEngine) job.getDownloadEngine();
		// as the job's execute (HKFundDownloadJob's) does with the job's data
		JobDataMap data = job.createJobDetail().getJobDataMap();
		// The price URL key is named through TWFundDownloadJob, the details and country keys
		// through HKFundDownloadJob, whose execute the job uses.
		engine.setPriceURL(data.getString(TWFundDownloadJob.PRICE_URL_PROP_NAME));
		engine.setDetailsURL(data.getString(HKFundDownloadJob.DETAILS_URL_PROP_NAME));
		engine.setCountryCode(data.getString(HKFundDownloadJob.COUNTRY_PROP_NAME));

		download(engine);

		assertSuccess();
		// Unlike the EU tests, the expected dates are not moved into the current year.
		assertStored(GVSchedulerConstant.DEFAULT_TW_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER.getDescription(),
				expected(sites.funds("tw"), "symbol", latest("nav")));
	}
}
