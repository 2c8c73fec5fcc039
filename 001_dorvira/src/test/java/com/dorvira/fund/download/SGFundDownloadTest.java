package com.dorvira.fund.download;

import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.sg.download.SGFundDownloadJob;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The SG engine (Fundsupermart: fund houses and funds as options, a price history per fund). */
public class SGFundDownloadTest extends DownloadTestSupport {

	@Test
	public void downloadsTheSingaporeFundsAndTheirPriceHistory() throws Exception {
		download(new SGFundDownloadJob().getDownloadEngine());

		assertSuccess();
		// every row of the fund (the history page), bid as the close
		assertStored(GVSchedulerConstant.DEFAULT_SG_EXCHANGE.getCode(), GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER.getDescription(),
				expected(sites.funds("sg"), "sedol", fund -> {
					Map<LocalDate, Double> closes = new TreeMap<>();
					for (Map<String, String> row : sites.rows("sg")) {
						if (row.get("sedol").equals(fund.get("sedol"))) {
							// Every history row with the fund's sedol counts. A bid of N.A is
							// expected to be stored as 0.0, so that day is kept rather than
							// dropped.
							closes.put(LocalDate.parse(row.get("date")), row.get("bid").equals("N.A") ? 0.0 : Double.valueOf(row.get("bid")));
						}
					}
					return closes;
				}));
	}
}
