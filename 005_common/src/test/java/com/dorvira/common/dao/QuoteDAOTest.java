package com.dorvira.common.dao;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.model.GvQuote;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuoteDAOTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Funds.create();
	}

	@Test
	public void searchByFundName() throws Exception {
		HashMap criteria = new HashMap();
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
		List quotes = new QuoteDAO().search(criteria).list();
		assertEquals(4, quotes.size());
		// by fund, latest first
		assertEquals(new Double(13), ((GvQuote) quotes.get(0)).getCloze());
	}
}
