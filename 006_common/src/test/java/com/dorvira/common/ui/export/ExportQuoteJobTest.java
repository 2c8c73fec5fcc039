/*
 * Runs the export path end to end. An ExportFormat is saved through ExportFormatStore in a
 * temporary directory and loaded back as Properties. ExportQuoteJob then writes the quotes of a
 * fund-name search to a file in that loaded format. The file's lines are compared with the
 * expected text.
 */
package com.dorvira.common.ui.export;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.exporter.DefaultExporter;
import com.dorvira.common.exporter.ExportFormat;
import com.dorvira.common.ui.Funds;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ExportQuoteJobTest {

	/** As ExportQuoteDialog saves a format, then exports the checked quotes in it. */
	@Test
	public void writesTheSelectedQuotesInTheSavedFormat() throws Exception {
		Funds.create();
		File dir = Files.createTempDirectory("export").toFile();
		ExportFormatStore store = new ExportFormatStore();
		store.setDirectory(dir.getPath());
		String[] fields = DefaultExporter.getAllExportFields(); // Date, NAV, Symbol, Description (Symbol), ...
		ExportFormat format = new ExportFormat();
		format.setId(1L);
		format.setName("csv");
		format.setFilename(store.createFilename(1L));
		format.setSeparator(";");
		format.setDateformat("yyyy-MM-dd");
		// Fields 0, 3 and 1 give each line the date, the description with its symbol, then the
		// NAV, joined by the semicolon separator.
		format.setSelectedFields(new String[] { fields[0], fields[3], fields[1] });
		store.store(DefaultExporter.convert(format));
		Properties[] saved = store.load();
		// Exactly one stored format shows the store holds what was saved; the export is driven by
		// the loaded Properties, not by the ExportFormat object.
		assertEquals(1, saved.length);

		HashMap criteria = new HashMap();
		criteria.put(QuoteDAO.CRITERION_NAME_FUND_NAME, "alpha");
		Object[] quotes = new QuoteDAO().search(criteria).list().toArray();
		File out = new File(dir, "quotes.csv");
		new ExportQuoteJob(quotes, saved[0], new FileWriter(out)).run(new NullProgressMonitor());

		// The expected lines run from the latest quote back, the order in which the search list
		// returns them.
		assertEquals(Arrays.asList(
				"2007-05-03;Alpha Equity Fund(F0001);13.0",
				"2007-05-02;Alpha Equity Fund(F0001);12.0",
				"2007-05-01;Alpha Equity Fund(F0001);11.0"), Files.readAllLines(out.toPath()));
	}
}
