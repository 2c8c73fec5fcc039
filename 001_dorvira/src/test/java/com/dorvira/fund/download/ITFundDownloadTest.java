package com.dorvira.fund.download;

import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.it.download.ITFundDownloadJob;

import org.junit.Test;

/** The IT engine (Morningstar Italy: the EU pages, the link as the 2nd child of its td). */
public class ITFundDownloadTest extends DownloadTestSupport {

	@Test
	public void downloadsTheItalianFundsAndQuotes() throws Exception {
		download(new ITFundDownloadJob().getDownloadEngine());

		assertSuccess();
		// The IT pages, like the EU ones, show dates without a year, hence inCurrentYear. Funds
		// are keyed by cid.
		assertStored(GVSchedulerConstant.DEFAULT_IT_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER.getDescription(),
				expected(sites.funds("it"), "cid", latest("nav", DownloadTestSupport::inCurrentYear)));
	}
}
