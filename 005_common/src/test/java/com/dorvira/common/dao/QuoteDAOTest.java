/*
 * Tests the quote search by fund name, by date range and by manager category, each starting from
 * the data of Funds.create(): two funds with three quotes each. A test passes a raw map of
 * criterion names to values and reads the list that search returns.
 */
package com.dorvira.common.dao;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class QuoteDAOTest {

	@Before
	public void setUp() throws Exception {
		Funds.create();
	}

	@Test
	public void searchByFundName() throws Exception {
		HashMap criteria = new HashMap();
		// The lowercase "beta" is expected to match only "Beta Bonds", so all three results are
		// F0002's.
		criteria.put(QuoteDAO.CRITERION_NAME_FUND_NAME, "beta");
		List quotes = new QuoteDAO().search(criteria).list();
		assertEquals(3, quotes.size());
		assertEquals("F0002", ((GvQuote) quotes.get(0)).getId().getGvSymbol().getSymbol());
	}

	@Test
	public void searchByDateRange() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		HashMap criteria = new HashMap();
		criteria.put(QuoteDAO.CRITERION_NAME_START_DATE, format.parse("2007-05-02"));
		criteria.put(QuoteDAO.CRITERION_NAME_END_DATE, format.parse("2007-05-03"));
		// Days 2 and 3 of both funds give 2 x 2 = 4 quotes; the first is F0001's third-day close,
		// 10*1+3 = 13.
		List quotes = new QuoteDAO().search(criteria).list();
		assertEquals(4, quotes.size());
		// by fund, latest first
		assertEquals(new Double(13), ((GvQuote) quotes.get(0)).getCloze());
	}

	@Test
	public void searchByAssetManagerGivesOnlyItsFundsQuotes() throws Exception {
		// a second manager with one fund and one quote
		RootDAO dao = new RootDAO();
		ORMUtil.beginTransaction();
		// F0001 is looked up only to reuse its exchange for the new fund.
		GvSymbol alpha = (GvSymbol) ORMUtil.getSession().createQuery("from GvSymbol where symbol = 'F0001'").uniqueResult();
		// The only category without a parent is the fixture's root, so the new manager is a
		// sibling of Alpha Invest.
		GvCategory beta = new GvCategory("Beta Investments",
				(GvCategory) ORMUtil.getSession().createQuery("from GvCategory where parent is null").uniqueResult());
		dao.makePersistent(beta);
		Funds.fund(dao, alpha.getGvExchange(), beta, "F0003", "Gamma Growth", new double[] { 31 });
		ORMUtil.commitTransaction();

		HashMap criteria = new HashMap();
		// The key is the category criterion name with a ".1" suffix; the value is the id the new
		// manager got when it was persisted.
		criteria.put(QuoteDAO.CRITERION_NAME_CATEGORY + ".1", beta.getId());
		List quotes = new QuoteDAO().search(criteria).list();
		// Alpha Invest's six quotes must be left out, leaving only the single quote of 31 from
		// F0003.
		assertEquals(1, quotes.size());
		assertEquals("F0003", ((GvQuote) quotes.get(0)).getId().getGvSymbol().getSymbol());
	}
}
