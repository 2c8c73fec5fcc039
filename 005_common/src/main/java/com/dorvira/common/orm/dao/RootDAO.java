package com.dorvira.common.orm.dao;

import com.dorvira.common.orm.util.ORMUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;

/**
 * The data access calls shared by all tables.
 */
public class RootDAO {

	protected SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	public RootDAO() throws Exception {
	}

	/**
	 * Saves a new object or updates a stored one.
	 */
	public void makePersistent(Object obj) throws Exception {
		ORMUtil.getSession().saveOrUpdate(obj);
	}

	/**
	 * @return the object of that id, or null when there is no such row.
	 */
	public Object getObjectById(Class clazz, Serializable id, boolean lock) throws Exception {
		return ORMUtil.getSession().get(clazz, id);
	}

	public Collection findAll(Class clazz) throws Exception {
		return ORMUtil.getSession().createCriteria(clazz).list();
	}
}
