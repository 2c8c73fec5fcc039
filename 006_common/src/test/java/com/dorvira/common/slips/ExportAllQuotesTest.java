/*
 * Checks that exporting after a search writes every quote the search found, not only the page on
 * screen. The helper builds the test funds and runs QuoteDAO.search with one criterion. It lists
 * the symbol of each found quote as the expected output. It then runs ExportQuoteJob on a two-row
 * HibernatePaginator with a symbol-only column layout, and compares the written text with that
 * list.
 */
package com.dorvira.common.slips;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.exporter.DefaultExporter;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.ui.Funds;
import com.dorvira.common.ui.export.ExportQuoteJob;
import com.dorvira.common.ui.paging.HibernatePaginator;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.hibernate.Query;
import org.junit.Test;

/** Export > all quotes of a search that QuoteDAO.search made with '?' values. */
public class ExportAllQuotesTest {

	private static void exportsEveryQuoteFound(String criterion, String value) throws Exception {
		Funds.create();
		HashMap criteria = new HashMap();
		criteria.put(criterion, value);
		Query search = new QuoteDAO().search(criteria);
		StringBuffer expected = new StringBuffer();
		for (Iterator i = search.list().iterator(); i.hasNext();) {
			expected.append(((GvQuote) i.next()).getId().getGvSymbol().getSymbol()).append("\n");
		}
		Properties symbolOnly = new Properties();
		// A single column, number 1, holds only the symbol, so each exported line is one symbol
		// and matches the list built from the same query.
		symbolOnly.setProperty(DefaultExporter.COLUMN_PREFIX + ".1", DefaultExporter.FIELD_PROP_NAME_SYMBOL);
		StringWriter out = new StringWriter();
		// one page of 2 on screen; the export takes them all
		new ExportQuoteJob(new HibernatePaginator(search, 0, 2), symbolOnly, out).run(new NullProgressMonitor());
		// Three found quotes against a page size of 2 force the export past the first page; each
		// test fund has three quotes, so the criterion must match exactly one fund.
		assertEquals(3, expected.toString().split("\n").length);
		assertEquals(expected.toString(), out.toString());
	}

	@Test
	public void afterASearchByFundName() throws Exception {
		exportsEveryQuoteFound(QuoteDAO.CRITERION_NAME_FUND_NAME, "beta");
	}

	@Test
	public void afterASearchByGroup() throws Exception {
		// The key is the symbol criterion with a numbered suffix; the test ties this form to a
		// search by group.
		exportsEveryQuoteFound(QuoteDAO.CRITERION_NAME_SYMBOL + ".1", "F0001");
	}
}
