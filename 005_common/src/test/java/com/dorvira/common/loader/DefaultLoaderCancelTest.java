/*
 * Checks that a restore cancelled before it starts leaves the backup intact and does not stop a
 * second loader from working. The fixture is exported to a temporary folder, and its line count is
 * taken before the cancelled load. A fresh loader then runs on the emptied database.
 */
package com.dorvira.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvira.common.dao.Funds;
import com.dorvira.common.exporter.DefaultExporter;
import com.dorvira.common.orm.util.ORMUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultLoaderCancelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aCancelledRestoreLeavesLaterRestoresWorking() throws Throwable {
		Funds.create();
		String dir = tmp.getRoot().getPath();
		new DefaultExporter().export(dir);
		int lines = DefaultLoader.getTotalLines(dir);
		assertTrue(lines > 0);

		DefaultLoader cancelled = new DefaultLoader();
		cancelled.setInterrupt(true); // the user cancels a restore
		cancelled.load(dir);

		// The cancelled load must not change the backup, or the second restore would have less to
		// read.
		assertEquals(lines, DefaultLoader.getTotalLines(dir));
		Funds.clear();
		new DefaultLoader().load(dir);
		Number quotes = (Number) ORMUtil.getSession()
				.createQuery("select count(*) from GvQuote").uniqueResult();
		// Two funds with three quotes each give 6 rows.
		assertEquals(6, quotes.intValue());
	}
}
