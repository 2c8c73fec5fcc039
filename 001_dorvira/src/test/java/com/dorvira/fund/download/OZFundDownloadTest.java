/*
 * Runs the OZ engine of the Australian job against the sites server and checks the oz funds keyed
 * by symbol, with the exit column as close on the unadjusted date. configure, shared with
 * NZFundDownloadTest, copies four values from the job detail's data map into the engine before it
 * runs.
 */
package com.dorvira.fund.download;

import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.oz.download.OZFundDownloadEngine;
import com.dorvira.fund.oz.download.OZFundDownloadJob;

import org.junit.Test;
import org.quartz.JobDataMap;

/** The OZ engine (Morningstar Australia POST list pages, quicktake pages for the managers). */
public class OZFundDownloadTest extends DownloadTestSupport {

	@Test
	public void downloadsTheAustralianFundsAndQuotes() throws Exception {
		OZFundDownloadJob job = new OZFundDownloadJob();
		configure((OZFundDownloadEngine) job.getDownloadEngine(), job.createJobDetail().getJobDataMap());

		// The engine is fetched from the job a second time; the settings apply only if
		// getDownloadEngine returns the instance configure was given.
		download(job.getDownloadEngine());

		assertSuccess();
		assertStored(GVSchedulerConstant.DEFAULT_OZ_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER.getDescription(),
				expected(sites.funds("oz"), "symbol", latest("exit")));
	}

	/** As OZFundDownloadJob.execute does with the job's data. */
	static void configure(OZFundDownloadEngine engine, JobDataMap data) {
		// Each value is read under the job's own key name, so the engine gets the URLs and country
		// the job detail holds.
		engine.setPriceURL(data.getString(OZFundDownloadJob.PRICE_URL_PROP_NAME));
		engine.setManagerURL(data.getString(OZFundDownloadJob.MANAGER_URL_PROP_NAME));
		engine.setDetailsURL(data.getString(OZFundDownloadJob.DETAILS_URL_PROP_NAME));
		engine.setCountryCode(data.getString(OZFundDownloadJob.COUNTRY_PROP_NAME));
	}
}
