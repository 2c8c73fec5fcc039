/*
 * Tests the EU download engine through the Belgian job against the sites server of
 * DownloadTestSupport: a full run, runs with one failing or one empty list page, a run where every
 * page fails, and the engine's main writing files that DefaultLoader loads. Each test starts from
 * the emptied database and checks what was stored, and most also check the status or details of
 * the single job log row. Expected funds come from sites.funds("be"), keyed by cid, each with the
 * nav column as its close on the list date put into the current year.
 */
package com.dorvira.fund.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvira.common.loader.DefaultLoader;
import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.eu.download.BEFundDownloadJob;
import com.dorvira.fund.eu.download.EUFundDownloadEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

/** The EU engine (Morningstar Europe list and details pages), through the Belgian job. */
public class EUFundDownloadTest extends DownloadTestSupport {

	@Test
	public void downloadsTheBelgianFundsAndQuotes() throws Exception {
		// download closes the thread's session in a finally block, even when the engine throws.
		download(new BEFundDownloadJob().getDownloadEngine());

		assertSuccess();
		assertStored(GVSchedulerConstant.DEFAULT_BE_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER.getDescription(),
				expected(sites.funds("be"), "cid", latest("nav", DownloadTestSupport::inCurrentYear)));
	}

	@Test
	public void skipsAFailingListPageAndReportsIt() throws Exception {
		// The page size is read from sites/sites.properties, so the slice removed below follows
		// the server's paging.
		int pageSize = Integer.parseInt(siteSetting("page.size.be"));
		sites.failPage("be", 1);

		download(new BEFundDownloadJob().getDownloadEngine());

		List<Map<String, String>> funds = new ArrayList<>(sites.funds("be"));
		// Pages count from 0, so page 1 holds indices pageSize to 2*pageSize-1; with a page size
		// of 20 the funds at 20 to 39 are removed.
		funds.subList(pageSize, 2 * pageSize).clear();   // the funds of page 1
		assertStored(GVSchedulerConstant.DEFAULT_BE_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER.getDescription(),
				expected(funds, "cid", latest("nav", DownloadTestSupport::inCurrentYear)));
		GvJobLog log = jobLog();
		// Partial, not failure: the pages other than page 1 were still stored.
		assertEquals(GvJobLog.STATUS_PARTIAL_SUCCESS, log.getStatus());
		// The expected text is the bundle's error.missedPage with its placeholder filled by the
		// page number "1".
		String missedPage = ResourceBundleUtil.getResourceString(ResourceBundle.getBundle(GVSchedulerConstant.ID),
				"error.missedPage", new String[] { "1" });
		assertTrue(log.getCompletionDetails(), log.getCompletionDetails().contains(missedPage));
	}

	/** A list page with its pager and no rows is passed over, and the run goes on to the next page. */
	@Test(timeout = 20000)
	public void passesOverAListPageWithoutRows() throws Exception {
		int pageSize = Integer.parseInt(siteSetting("page.size.be"));
		// The timeout makes the test fail instead of hanging if the run does not move past the
		// page without rows.
		sites.emptyPage("be", 1);

		download(new BEFundDownloadJob().getDownloadEngine());

		List<Map<String, String>> funds = new ArrayList<>(sites.funds("be"));
		funds.subList(pageSize, 2 * pageSize).clear();
		assertStored(GVSchedulerConstant.DEFAULT_BE_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER.getDescription(),
				expected(funds, "cid", latest("nav", DownloadTestSupport::inCurrentYear)));
	}

	/** Every list page fails: the run's row is kept, with a failure status and its (cut) details. */
	@Test
	public void keepsTheJobLogOfAFailedDownload() throws Exception {
		int pageSize = Integer.parseInt(siteSetting("page.size.be"));
		// One failing page for each started page of funds: with 45 funds and 20 per page, pages 0,
		// 1 and 2 fail.
		for (int page = 0; page * pageSize < sites.funds("be").size(); page++) {
			sites.failPage("be", page);
		}

		download(new BEFundDownloadJob().getDownloadEngine());

		GvJobLog log = jobLog();
		assertEquals(GvJobLog.STATUS_FAILURE, log.getStatus());
		String missedPage = ResourceBundleUtil.getResourceString(ResourceBundle.getBundle(GVSchedulerConstant.ID),
				"error.missedPage", new String[] { "0" });
		assertTrue(log.getCompletionDetails(), log.getCompletionDetails().contains(missedPage));
	}

	/** The engine's main writes .dat files into a folder; DefaultLoader loads them with each fund's manager. */
	@Test
	public void filesOfTheMainLoadWithTheFundsManagers() throws Exception {
		File dir = Files.createTempDirectory("be").toFile();
		// The daily subfolder is made before main runs.
		new File(dir, "daily").mkdir();
		BEFundDownloadJob job = new BEFundDownloadJob();
		// main is given the price URL, the output folder, the country code and a day/month date
		// pattern.
		EUFundDownloadEngine.main(new String[] { job.getPriceURL(), dir.getPath(), "be", "dd/MM" });

		Collection<?> errors = new DefaultLoader().load(dir.getPath());

		// The errors' text is the assertion message, so a failure shows what the loader rejected.
		assertEquals(errors.toString(), 0, errors.size());
		assertStored(GVSchedulerConstant.DEFAULT_BE_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER.getDescription(),
				expected(sites.funds("be"), "cid", latest("nav", DownloadTestSupport::inCurrentYear)));
	}
}
