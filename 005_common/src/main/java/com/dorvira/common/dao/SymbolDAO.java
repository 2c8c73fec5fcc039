package com.dorvira.common.dao;

import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Data access classes for the symbol table.
 * 
 */
public class SymbolDAO extends RootDAO {
	public static String CRITERION_NAME_SYMBOL = "symbol";
	
	public SymbolDAO() throws Exception {
		super();
	}

	/**
	 * Search for a symbol based on exchange code and symbol
	 * 
	 * @param exchangeCode
	 *            primary key in exchange table
	 * @param symbol
	 *            symbol string
	 * @return GvSymbol if found
	 * @throws Exception
	 */
	public GvSymbol findSymbol(String exchangeCode, String symbol)
			throws Exception {
		GvSymbol gvSymbol = null;
		if( symbol != null && exchangeCode != null ) {
			Session session = ORMUtil.getSession();
		    Query query = session.createQuery(
		          " from GvSymbol where exchange = :exchangeCode and  symbol = :symbol");
		      query.setString("exchangeCode", exchangeCode);
		      query.setString("symbol", symbol);
		      List list = query.list();
		      if( list != null && list.size() > 0 ) {
		    	  gvSymbol = (GvSymbol)list.get(0);
		      }
		}
		return gvSymbol;
	}

	/**
	 * Search for symbol(s) based on a map of criteria.
	 * 
	 * @see #CRITERION_NAME_SYMBOL
	 * @param criteria <code>HashMap</code> of criteria.
	 * @return a <code>Query</code> of symbols
	 * @throws Exception
	 */
	public Query search(HashMap criteria) throws Exception {
		if (criteria == null) {
			return null;
		}
		StringBuffer query = null;
		// values bound to the positional parameters, in order
		List parameters = new ArrayList();
		String symbol = null;
		int counter = 1;
		symbol = (String) criteria.get(new StringBuffer(String.valueOf(CRITERION_NAME_SYMBOL))
				.append(".").append(counter).toString());
		boolean closeParenthesis = false;
		if (symbol != null) {
			query = new StringBuffer();
			query.append("select s from GvSymbol as s where 1 = 1");
			closeParenthesis = true;
			query.append(" and symbol in (");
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
		if (closeParenthesis) {
			query.append(" )");
		}
		if (query != null) {
			Query result = ORMUtil.getSession().createQuery(query.toString());
			for (int i = 0; i < parameters.size(); i++) {
				result.setString(i, (String) parameters.get(i));
			}
			return result;
		} else {
			return null;
		}
	}

}
