/*
 * Runs the HK engine of the Hong Kong job against the sites server and checks that the hk funds
 * were stored, keyed by the symbol column, each with its nav as the close on its list date, left
 * unchanged.
 */
package com.dorvira.fund.download;

import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.hk.download.HKFundDownloadEngine;
import com.dorvira.fund.hk.download.HKFundDownloadJob;

import org.junit.Test;
import org.quartz.JobDataMap;

/** The HK engine (Morningstar Hong Kong POST list pages and details pages). */
public class HKFundDownloadTest extends DownloadTestSupport {

	@Test
	public void downloadsTheHongKongFundsAndQuotes() throws Exception {
		HKFundDownloadJob job = new HKFundDownloadJob();
		// The setters below are on HKFundDownloadEngine, hence the cast from what
		// getDownloadEngine returns.
		HKFundDownloadEngine engine = (HKFundDownloadEngine) job.getDownloadEngine();
		// as HKFundDownloadJob.execute does with the job's data
		JobDataMap data = job.createJobDetail().getJobDataMap();
		// Price URL, details URL and country are read from the job detail's data map, the values
		// the job itself passes on.
		engine.setPriceURL(data.getString(HKFundDownloadJob.PRICE_URL_PROP_NAME));
		engine.setDetailsURL(data.getString(HKFundDownloadJob.DETAILS_URL_PROP_NAME));
		engine.setCountryCode(data.getString(HKFundDownloadJob.COUNTRY_PROP_NAME));

		download(engine);

		assertSuccess();
		assertStored(GVSchedulerConstant.DEFAULT_HK_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_HK_ASSET_MANAGER.getDescription(),
				expected(sites.funds("hk"), "symbol", latest("nav")));
	}
}
