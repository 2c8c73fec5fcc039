package com.dorvira.fund.download;

import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.uk.download.UKFundDownloadEngine;
import com.dorvira.fund.uk.download.UKFundDownloadJob;

import java.time.LocalDate;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;
import org.quartz.JobDataMap;

/**
 * The UK engine (Financial Express broadsheets), on one section: the unit trusts, chosen by the
 * job's download-type preference (sections run back to back race in the engine).
 */
public class UKFundDownloadTest extends DownloadTestSupport {

	@Test
	public void downloadsTheUnitTrustFundsAndQuotes() throws Exception {
		// as UKFundStartup does: with these missing, the engine's loaders break the session on the first fund
		startupDefaults(GVSchedulerConstant.DEFAULT_UK_EXCHANGE, GVSchedulerConstant.CATEGORY_UK_FUND,
				GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER);
		// The ".1" preference selects the section. It is set only while createJobDetail reads it,
		// and it is restored in the finally block because the store is shared by every later test.
		String typePreference = UKFundDownloadJob.DOWNLOAD_TYPE_PROP_NAME + ".1";
		IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
		UKFundDownloadJob job = new UKFundDownloadJob();
		JobDataMap data;
		try {
			store.setValue(typePreference, ResourceBundleUtil.getResourceString(ResourceBundle.getBundle(GVSchedulerConstant.ID), "unit.short"));
			data = job.createJobDetail().getJobDataMap();
		} finally {
			store.setToDefault(typePreference);
		}
		// as UKFundDownloadJob.execute does with the job's data
		UKFundDownloadEngine engine = (UKFundDownloadEngine) job.getDownloadEngine();
		// Only the unit-trust URL is set, so only that section is downloaded.
		engine.setUnitTrustPriceURL(data.getString(UKFundDownloadJob.UNIT_URL_PROP_NAME));

		download(engine);

		// Expected rows are those of type U. For example, a nav of 0 with an alt of 1.5 is
		// expected to be stored as 1.5.
		assertSuccess();
		// a NAV of 0: the engine takes the alternative price
		assertStored(GVSchedulerConstant.DEFAULT_UK_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER.getDescription(),
				expected(sites.funds("uk").stream().filter(f -> f.get("type").equals("U")).collect(Collectors.toList()), "symbol",
						f -> Collections.singletonMap(LocalDate.parse(f.get("date")),
								Double.valueOf(Double.parseDouble(f.get("nav")) == 0 ? f.get("alt") : f.get("nav")))));
	}
}
