/*
 * Builds and resets the test data that the UI and export tests share. createTables calls the setup
 * wizard's private createTables by reflection, and a static flag limits this to once per class
 * loading. clear calls createTables and then deletes every row, taking dependent rows before the
 * rows they refer to. create calls clear and inserts the exchange, the category tree, two symbols
 * and their quotes in one transaction. After each write the session is cleared, so later reads
 * load fresh objects instead of cached ones.
 */
package com.dorvira.common.ui;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvQuoteId;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.wizard.DefaultDBSetupWizardPage;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Test data on the in-memory database of custom.hibernate.cfg.xml: the tables
 * made by the setup wizard's DDL, then two funds of one asset manager with
 * three quotes each (2007-05-01..03, NAV 11..13 and 21..23).
 */
public class Funds {

	public static final String MANAGERS = "BE Asset Manager";

	/**
	 * Set only after the wizard reports success, so a failed attempt is tried again on the next
	 * call.
	 */
	private static boolean tables = false;

	/** Creates the tables once, before Hibernate connects, as DefaultDBSetupWizardPage does. */
	public static synchronized void createTables() throws Exception {
		if (!tables) {
			Method create = DefaultDBSetupWizardPage.class.getDeclaredMethod("createTables", String.class);
			create.setAccessible(true);
			// The wizard method returns a Boolean for success; the argument is the in-memory
			// database location with create=true, given before Hibernate opens its connection.
			if (!((Boolean) create.invoke(new DefaultDBSetupWizardPage(null, null, null), "memory:gv006;create=true"))) {
				throw new IllegalStateException("the wizard did not create the tables");
			}
			tables = true;
		}
	}

	public static void clear() throws Exception {
		createTables();
		ORMUtil.beginTransaction();
		// Order matters: quotes and symbol-category links before symbols, child categories before
		// the root category, exchanges last, since each later table is referenced by an earlier
		// one.
		String[] deletes = { "GvQuote", "GvSymbolCategory", "GvSymbol", "GvJobLog",
				"GvCategory where parent is not null", "GvCategory", "GvExchange" };
		for (int i = 0; i < deletes.length; i++) {
			ORMUtil.getSession().createQuery("delete " + deletes[i]).executeUpdate();
		}
		ORMUtil.commitTransaction();
		ORMUtil.getSession().clear();
	}

	public static void create() throws Exception {
		clear();
		RootDAO dao = new RootDAO();
		ORMUtil.beginTransaction();
		GvExchange exchange = new GvExchange("befund", "BE Fund");
		dao.makePersistent(exchange);
		// The root category has no parent; the one manager category hangs under it, and both funds
		// are linked to that manager.
		GvCategory managers = new GvCategory(MANAGERS, null);
		dao.makePersistent(managers);
		GvCategory manager = new GvCategory("Alpha Invest", managers);
		dao.makePersistent(manager);
		String[][] funds = { { "F0001", "Alpha Equity Fund" }, { "F0002", "Beta Bond Fund" } };
		for (int i = 0; i < funds.length; i++) {
			GvSymbol symbol = new GvSymbol();
			symbol.setSymbol(funds[i][0]);
			symbol.setDescription(funds[i][1]);
			symbol.setGvExchange(exchange);
			dao.makePersistent(symbol);
			GvSymbolCategory symbolCat = new GvSymbolCategory();
			symbolCat.setGvSymbol(symbol);
			symbolCat.setGvCategory(manager);
			dao.makePersistent(symbolCat);
			for (int day = 1; day <= 3; day++) {
				GvQuoteId id = new GvQuoteId();
				id.setGvSymbol(symbol);
				// The day is appended as one digit after a zero, which only gives a valid string
				// for days up to 9.
				id.setDate(date("2007-05-0" + day));
				GvQuote quote = new GvQuote();
				quote.setId(id);
				// The NAV is 10 times the fund's position plus the day: the second fund (i = 1) on
				// day 2 gets 10 * 2 + 2 = 22.
				quote.setCloze(new Double(10 * (i + 1) + day));
				dao.makePersistent(quote);
			}
		}
		ORMUtil.commitTransaction();
		ORMUtil.getSession().clear();
	}

	/** The root category of the asset managers, as the market views pass it to the pages. */
	public static GvCategory managers() throws Exception {
		return new CategoryDAO().findCategory(MANAGERS, null);
	}

	public static Date date(String yyyyMMdd) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
	}

	/** The stored quotes as sorted "symbol description exchange date nav" lines. */
	public static List<String> rows() throws Throwable {
		// Clearing first makes the rows reflect the database, not objects cached by earlier reads.
		ORMUtil.getSession().clear();
		List<String> rows = new ArrayList<String>();
		for (Iterator i = new QuoteDAO().findAll().iterator(); i.hasNext();) {
			GvQuote q = (GvQuote) i.next();
			GvSymbol s = q.getId().getGvSymbol();
			rows.add(s.getSymbol() + " " + s.getDescription() + " " + s.getGvExchange().getCode() + " "
					+ new SimpleDateFormat("yyyy-MM-dd").format(q.getId().getDate()) + " " + q.getCloze());
		}
		// Sorting removes any dependence on the order findAll returns, so tests can compare whole
		// lists.
		Collections.sort(rows);
		return rows;
	}
}
