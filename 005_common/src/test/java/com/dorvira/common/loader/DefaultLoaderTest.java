/*
 * Tests the backup and restore round trip: the fixture is exported to a folder, the database is
 * emptied, and the folder is loaded again. The rows read back must equal those read before. One
 * test also checks that accented text comes back unchanged. Another appends a malformed quote row
 * and expects one error naming it. The last test runs main on hand-written files with eight-field
 * quote rows. rows() is the common measure of database content in every test.
 */
package com.dorvira.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvira.common.dao.Funds;
import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.exporter.DefaultExporter;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.orm.util.ORMUtil;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class DefaultLoaderTest {

	/**
	 * Clears the session first so the quotes are reread from the database, then writes each one as
	 * "symbol description exchange date close". The list is sorted so the comparison does not
	 * depend on query order.
	 */
	private static List rows() throws Throwable {
		ORMUtil.getSession().clear();
		List rows = new ArrayList();
		for (Iterator i = new QuoteDAO().findAll().iterator(); i.hasNext();) {
			GvQuote q = (GvQuote) i.next();
			rows.add(q.getId().getGvSymbol().getSymbol() + " " + q.getId().getGvSymbol().getDescription() + " "
					+ q.getId().getGvSymbol().getGvExchange().getCode() + " " + q.getId().getDate() + " " + q.getCloze());
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void backupThenRestoreIntoAnEmptyDatabase() throws Throwable {
		Funds.create();
		List before = rows();
		assertEquals(6, before.size());
		File dir = Files.createTempDirectory("backup").toFile();
		new DefaultExporter().export(dir.getPath());

		Funds.clear();
		assertEquals(0, rows().size());
		Collection errors = new DefaultLoader().load(dir.getPath());
		// The error list is the assertion message, so a failure shows what the loader rejected.
		assertEquals(errors.toString(), 0, errors.size());
		assertEquals(before, rows());
		// Both links between a fund and its manager must come back, not only the quotes.
		assertEquals(2, ((Number) ORMUtil.getSession()
				.createQuery("select count(*) from GvSymbolCategory sc where sc.gvCategory.description = 'Alpha Invest'")
				.uniqueResult()).intValue());
	}

	/** The backup files are ISO-8859-1: an accented fund name comes back as it was. */
	@Test
	public void restoreKeepsAccentedNames() throws Throwable {
		Funds.create();
		ORMUtil.beginTransaction();
		// Every symbol gets the same accented description, so all six rows carry non-ASCII text
		// through the export.
		ORMUtil.getSession().createQuery("update GvSymbol set description = 'Fonds G\u00e9n\u00e9ral'").executeUpdate();
		ORMUtil.commitTransaction();
		List before = rows();
		File dir = Files.createTempDirectory("backup").toFile();
		new DefaultExporter().export(dir.getPath());

		Funds.clear();
		Collection errors = new DefaultLoader().load(dir.getPath());
		assertEquals(errors.toString(), 0, errors.size());
		assertEquals(before, rows());
	}

	@Test
	public void wrongColumnCountIsReported() throws Throwable {
		Funds.create();
		File dir = Files.createTempDirectory("backup").toFile();
		new DefaultExporter().export(dir.getPath());
		// true opens the file for appending, so the exported rows stay and the bad one is added at
		// the end.
		FileWriter writer = new FileWriter(new File(dir, "gv_quote.dat"), true);
		// This row has four fields; the error message must name the column count and quote the
		// row.
		writer.write("2007-05-31 00:00:00.0,2007-05-31,1,1.0\n");
		writer.close();

		Collection errors = new DefaultLoader().load(dir.getPath());
		// Only the appended row is reported: one error in total.
		assertEquals(errors.toString(), 1, errors.size());
		String message = ((Throwable) errors.iterator().next()).getMessage();
		assertTrue(message, message.contains("column count") && message.contains("2007-05-31,1,1.0"));
	}

	@Test
	public void mainLoadsAConvertedFolderIntoAnEmptyDatabase() throws Throwable {
		// Only cleared, with no fixture, so the database ends up holding just the rows of these
		// files.
		Funds.clear();
		File dir = Files.createTempDirectory("converted").toFile();
		// the three files a Converter writes
		Files.writeString(new File(dir, "gv_exchange.dat").toPath(), "\"ukfund\",\"UK Fund\",\n");
		// The leading number is the key that the quote rows use to refer to this symbol.
		Files.writeString(new File(dir, "gv_symbol.dat").toPath(), "940364940,\"UKA001\",\"Alpha Unit Trust\",\"ukfund\",\n");
		Files.writeString(new File(dir, "gv_quote.dat").toPath(), "2007-06-01 10:00:00.0,2007-05-30,940364940,70.7,,70.49,,\n"
				+ "2007-06-01 10:00:00.0,2007-05-31,940364940,70.8,,70.6,,\n");

		DefaultLoader.main(new String[] { dir.getPath() });
		// The close is read from the sixth field of a quote row: the first row yields 70.49, not
		// the fourth field's 70.7.
		assertEquals(Arrays.asList("UKA001 Alpha Unit Trust ukfund 2007-05-30 70.49", "UKA001 Alpha Unit Trust ukfund 2007-05-31 70.6"),
				rows());
	}
}
