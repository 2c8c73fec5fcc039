/*
 * Builds a known set of funds and quotes in the database through the ORM, for the tests that
 * search, export and reload them. clear() empties the tables, deleting rows that point at others
 * before the rows they point at. create() calls clear(), then adds one exchange, a root category
 * with one manager under it, and two funds of that manager with three daily quotes each. fund()
 * adds a single fund inside a transaction the caller has already begun, so the tests can extend
 * the data. Each commit is followed by clearing the session, so later reads go to the database and
 * not to cached objects.
 */
package com.dorvira.common.dao;

import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvQuoteId;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;

import java.text.SimpleDateFormat;

/**
 * Test data: an empty database, then two funds of one manager with their
 * quotes.
 */
public class Funds {

	public static void clear() {
		ORMUtil.beginTransaction();
		String[] entities = { "GvQuote", "GvSymbolCategory", "GvSymbol", "GvJobLog" };
		for (int i = 0; i < entities.length; i++) {
			ORMUtil.getSession().createQuery("delete " + entities[i]).executeUpdate();
		}
		// Child categories go first, so no remaining row still names a parent when the root
		// categories are deleted on the next line.
		ORMUtil.getSession().createQuery("delete GvCategory where parent is not null").executeUpdate();
		ORMUtil.getSession().createQuery("delete GvCategory").executeUpdate();
		ORMUtil.getSession().createQuery("delete GvExchange").executeUpdate();
		ORMUtil.commitTransaction();
		ORMUtil.getSession().clear();
	}

	public static void create() throws Exception {
		clear();
		RootDAO dao = new RootDAO();
		ORMUtil.beginTransaction();
		GvExchange exchange = new GvExchange("befund", "BE Fund");
		dao.makePersistent(exchange);
		GvCategory parent = new GvCategory("BE Asset Manager", null);
		dao.makePersistent(parent);
		GvCategory manager = new GvCategory("Alpha Invest", parent);
		dao.makePersistent(manager);
		String[][] funds = { { "F0001", "Alpha Equity" }, { "F0002", "Beta Bonds" } };
		for (int i = 0; i < funds.length; i++) {
			// Each fund gets three closes of 10*(i+1) plus 1, 2 and 3: F0001 has 11, 12, 13 and
			// F0002 has 21, 22, 23.
			fund(dao, exchange, manager, funds[i][0], funds[i][1], new double[] { 10 * (i + 1) + 1, 10 * (i + 1) + 2, 10 * (i + 1) + 3 });
		}
		ORMUtil.commitTransaction();
		ORMUtil.getSession().clear();
	}

	/** A fund of the manager, with a quote a day from 2007-05-01 on, of these closes (in the caller's transaction). */
	public static void fund(RootDAO dao, GvExchange exchange, GvCategory manager, String code, String name, double[] closes)
			throws Exception {
		GvSymbol symbol = new GvSymbol();
		symbol.setSymbol(code);
		symbol.setDescription(name);
		symbol.setGvExchange(exchange);
		dao.makePersistent(symbol);
		GvSymbolCategory symbolCat = new GvSymbolCategory();
		symbolCat.setGvSymbol(symbol);
		symbolCat.setGvCategory(manager);
		dao.makePersistent(symbolCat);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Day n takes closes[n-1]; the date string has a single-digit day, so closes must hold at
		// most nine values.
		for (int day = 1; day <= closes.length; day++) {
			GvQuoteId id = new GvQuoteId();
			id.setGvSymbol(symbol);
			id.setDate(format.parse("2007-05-0" + day));
			GvQuote quote = new GvQuote();
			quote.setId(id);
			quote.setCloze(new Double(closes[day - 1]));
			dao.makePersistent(quote);
		}
	}
}
