package com.dorvira.common.dao;

import com.dorvira.common.exporter.DatabaseExporter;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Data access classes for the quote table.
 * 
 */
public class QuoteDAO extends RootDAO {
	public QuoteDAO() throws Exception {
		super();
	}

	public static String CRITERION_NAME_FUND_NAME = "fund_name";
	public static String CRITERION_NAME_SYMBOL = "symbol";
	public static String CRITERION_NAME_START_DATE = "start_date";
	public static String CRITERION_NAME_END_DATE = "end_date";
	public static String CRITERION_NAME_CATEGORY = "category";

	public Collection findAll() throws Throwable {
		return super.findAll(GvQuote.class);
	}

	/**
	 * Find the quote for a specific symbol on a date
	 * 
	 * @param symbolId
	 *  id of the symbol
	 * @param date the date
	 * @return a <code>GvQuote</code>
	 * @throws Exception
	 */
	public GvQuote findQuote(Integer symbolId, Date date) throws Exception {
		if( symbolId != null && date != null ) {
			return this.findQuote(symbolId.toString(), DatabaseExporter.dateFormat.format(date));
		} else {
			return null;
		}
	}

	/**
	 * Find the quote for a specific symbol on a date
	 * 
	 * @param symbolId
	 *  id of the symbol
	 * @param date the date
	 * @return a <code>GvQuote</code>
	 * @throws Exception
	 */
	public GvQuote findQuote(String symbolId, String date) throws Exception {
		GvQuote quote = null;
		if( symbolId != null && date != null ) {
			Session session = ORMUtil.getSession();
			Query query = session.createQuery(" from GvQuote where id.gvSymbol.id = :symbolId and id.date = :date");
			query.setInteger("symbolId", Integer.parseInt(symbolId));
			query.setDate("date", DatabaseExporter.dateFormat.parse(date));
			List list = query.list();
			if( list != null && list.size() > 0 ) {
				quote = (GvQuote)list.get(0);
			}
		}
		return quote;
	}

	/**
	 * Search for quote(s) based on a map of criteria.
	 * 
	 * @see #CRITERION_NAME_FUND_NAME
	 * @see #CRITERION_NAME_SYMBOL
	 * @see #CRITERION_NAME_START_DATE
	 * @see #CRITERION_NAME_END_DATE
	 * @see #CRITERION_NAME_CATEGORY
	 * @param criteria <code>HashMap</code> of criteria.
	 * @return a <code>Query</code> of quotes
	 * @throws Exception
	 */
	public Query search(HashMap criteria) throws Exception {
		if (criteria == null) {
			return null;
		}
		StringBuffer query = new StringBuffer();
		// values bound to the positional parameters, in order
		List parameters = new ArrayList();
		query.append("select q from GvQuote as q where 1 = 1");
		// Add fund name
		String fundName = (String) criteria.get(CRITERION_NAME_FUND_NAME);
		if (fundName != null) {
			query.append(
					" and upper(q.id.gvSymbol.description) like ?");
			parameters.add("%" + fundName.toUpperCase() + "%");
		}
		// Add date range
		Date startDate = (Date) criteria.get(CRITERION_NAME_START_DATE);
		Date endDate = (Date) criteria.get(CRITERION_NAME_END_DATE);
		if (endDate != null) {
			if (startDate != null) {
				query.append(" and q.id.date >= '").append(
						formatter.format(startDate)).append(
						"' and q.id.date <= '").append(formatter.format(endDate)).append("'");
			}
		} else {
			if (startDate != null) {
				query.append(" and q.id.date = '").append(
						formatter.format(startDate)).append("'");
			}
		}
		// Add categories
		Integer id = null;
		int counter = 1;
		id = (Integer) criteria.get(new StringBuffer(String.valueOf(CRITERION_NAME_CATEGORY))
				.append(".").append(counter).toString());
		boolean closeParenthesis = false;
		if (id != null) {
			closeParenthesis = true;
			query
					.append(
							" and q.id.gvSymbol.id in (select sc.gvSymbol.id from GvSymbolCategory sc where sc.gvCategory.id in (");
		}
		while (id != null) {
			query.append(id);
			counter++;
			id = (Integer) criteria.get(new StringBuffer(
					String.valueOf(CRITERION_NAME_CATEGORY)).append(".").append(counter)
					.toString());
			if (id != null) {
				query.append(",");
			}
		}
		if( closeParenthesis ) {
			query.append(" ))");
		}
		// Add symbols
		String symbol = null;
		counter = 1;
		symbol = (String) criteria.get(new StringBuffer(String.valueOf(CRITERION_NAME_SYMBOL))
				.append(".").append(counter).toString());
		closeParenthesis = false;
		if (symbol != null) {
			closeParenthesis = true;
			query.append(" and q.id.gvSymbol.symbol in (");
		}
		while (symbol != null) {
			query.append("?");
			parameters.add(symbol);
			counter++;
			symbol = (String) criteria.get(new StringBuffer(
					String.valueOf(CRITERION_NAME_SYMBOL)).append(".").append(counter)
					.toString());
			if (symbol != null) {
				query.append(",");
			}
		}
		if( closeParenthesis ) {
			query.append(" )");
		}

		if (query != null) {
			query.append(" order by q.id.gvSymbol.description, q.id.date desc ");
		}
		Query result = ORMUtil.getSession().createQuery(query.toString());
		for (int i = 0; i < parameters.size(); i++) {
			result.setString(i, (String) parameters.get(i));
		}
		return result;
	}
}
