/*
 * Runs the OZ engine of the New Zealand job against the sites server, set up by
 * OZFundDownloadTest.configure, and checks the nz funds keyed by symbol with the exit column as
 * close on the unadjusted date.
 */
package com.dorvira.fund.download;

import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.oz.download.NZFundDownloadJob;
import com.dorvira.fund.oz.download.OZFundDownloadEngine;

import org.junit.Test;

/** The OZ engine on the New Zealand funds, through the New Zealand job. */
public class NZFundDownloadTest extends DownloadTestSupport {

	@Test
	public void downloadsTheNewZealandFundsAndQuotes() throws Exception {
		NZFundDownloadJob job = new NZFundDownloadJob();
		// configure must run before download.
		OZFundDownloadTest.configure((OZFundDownloadEngine) job.getDownloadEngine(), job.createJobDetail().getJobDataMap());

		download(job.getDownloadEngine());

		assertSuccess();
		assertStored(GVSchedulerConstant.DEFAULT_NZ_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_NZ_ASSET_MANAGER.getDescription(),
				expected(sites.funds("nz"), "symbol", latest("exit")));
	}
}
