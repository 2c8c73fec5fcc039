package com.dorvira.common.dao;

import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Data access classes for the gv_symbol_category table.
 * 
 */
public class SymbolCategoryDAO extends RootDAO {
	public SymbolCategoryDAO() throws Exception {
		super();
	}

	/**
	 * populate the symbols based on a  category
	 * @param cat GvCategory
	 * @throws Exception
	 */
	public Query getSymbols( GvCategory cat ) throws Exception {
		Query query = ORMUtil.getSession().createQuery(
				new StringBuffer(
						"select sc.gvSymbol from GvSymbolCategory as sc where  sc.gvCategory.id = ")
						.append(cat.getId()).toString());
		return query;
	}
	/**
	 * Find a symbol category based on symbol and category id 
	 * @param symbolId id in the symbol table
	 * @param catId id in the category table
	 * @return a <code>GvSymbolCategory</code>
	 * @throws Exception
	 */
	public GvSymbolCategory findSymbolCategory( Integer symbolId, Integer catId ) throws Exception {
		GvSymbolCategory symbolCat = null;
		Session session = ORMUtil.getSession();
		Query query = session.createQuery(
	          new StringBuffer("select sc1 from GvSymbolCategory as sc1 where  sc1.gvSymbol.id = ")
	              .append(symbolId)
	              .append(" and sc1.gvCategory.id = ")
	              .append(catId).toString());
	      List list = query.list();
	      if( list != null && list.size() > 0 ) {
	    	  symbolCat = (GvSymbolCategory)list.get(0);
	      }
	    return symbolCat;
	}
}
