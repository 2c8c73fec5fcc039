package com.dorvira.common.orm.util;

import com.dorvira.common.orm.exceptions.InfrastructureException;

import java.sql.CallableStatement;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.pretty.Printer;

/**
 * The persistence calls of the application, on HibernateUtil.
 */
public class ORMUtil {

	public static Session getSession() {
		return HibernateUtil.getSession();
	}

	public static void closeSession() {
		HibernateUtil.closeSession();
	}

	/**
	 * Begins a transaction on the thread's session, unless one is open.
	 */
	public static void beginTransaction() {
		HibernateUtil.beginTransaction();
	}

	/**
	 * Commits the thread's transaction; rolls back and throws an
	 * InfrastructureException on failure.
	 */
	public static void commitTransaction() {
		HibernateUtil.commitTransaction();
	}

	public static Printer getPrinter() {
		return new Printer((SessionFactoryImplementor) HibernateUtil.getSessionFactory());
	}

	/**
	 * Sets a Derby database property.
	 */
	public static void setDBProperty(String property, String value) throws SQLException {
		CallableStatement cs = getSession().connection().prepareCall(
				"CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)");
		try {
			cs.setString(1, property);
			cs.setString(2, value);
			cs.execute();
		} finally {
			cs.close();
		}
	}
}
