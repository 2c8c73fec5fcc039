package com.dorvira.common.dao;

import com.dorvira.common.orm.dao.RootDAO;

/**
 * Data access classes for the exchange table.
 * 
 */
public class ExchangeDAO extends RootDAO {
	public ExchangeDAO() throws Exception {
		super();
	}
}
