/*
 * Builds one session factory from the custom configuration on the class path and keeps a session
 * and a transaction per thread in two thread locals. Callers begin, work through getSession, then
 * commit.
 */
package com.dorvira.common.orm.util;

import com.dorvira.common.orm.GVORMConstant;
import com.dorvira.common.orm.exceptions.InfrastructureException;

import java.net.URL;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * The Hibernate session factory of the ORM configuration
 * (custom.hibernate.cfg.xml on the class path), and one session and
 * transaction bound to each thread.
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory = null;

	private static final ThreadLocal threadSession = new ThreadLocal();

	private static final ThreadLocal threadTransaction = new ThreadLocal();

	public static synchronized SessionFactory getSessionFactory() {
		// Built once under the class lock; when the file is missing the exception leaves the
		// factory null, so a later call tries again.
		if (sessionFactory == null) {
			// cglib's optimizer can't define classes on this Java
			System.setProperty("hibernate.cglib.use_reflection_optimizer", "false");
			URL config = HibernateUtil.class.getClassLoader().getResource(GVORMConstant.CUSTOM_CONFIG_FILENAME);
			if (config == null) {
				throw new InfrastructureException(GVORMConstant.CUSTOM_CONFIG_FILENAME + " not found");
			}
			sessionFactory = new Configuration().configure(config).buildSessionFactory();
		}
		return sessionFactory;
	}

	public static Session getSession() {
		Session s = (Session) threadSession.get();
		try {
			// A closed session left in the thread local is replaced by a newly opened one.
			if (s == null || !s.isOpen()) {
				s = getSessionFactory().openSession();
				threadSession.set(s);
			}
		} catch (RuntimeException e) {
			throw new InfrastructureException(e);
		}
		return s;
	}

	public static void closeSession() {
		Session s = (Session) threadSession.get();
		// Both thread locals are cleared before closing, so the thread starts fresh even if close
		// throws.
		threadSession.set(null);
		threadTransaction.set(null);
		if (s != null && s.isOpen()) {
			s.close();
		}
	}

	public static void beginTransaction() {
		Transaction tx = (Transaction) threadTransaction.get();
		// An existing transaction is kept even if it has ended, since only commitTransaction and
		// closeSession clear it.
		if (tx == null) {
			threadTransaction.set(getSession().beginTransaction());
		}
	}

	public static void commitTransaction() {
		Transaction tx = (Transaction) threadTransaction.get();
		// Cleared first, so a failed commit leaves no stale transaction for the next begin.
		threadTransaction.set(null);
		try {
			if (tx == null || tx.wasCommitted() || tx.wasRolledBack()) {
				// callers that began none commit what the session holds
				tx = getSession().beginTransaction();
			}
			tx.commit();
		} catch (RuntimeException e) {
			// The rollback also closes the session, so the next getSession opens a new one.
			rollbackTransaction(tx);
			throw new InfrastructureException(e);
		}
	}

	private static void rollbackTransaction(Transaction tx) {
		try {
			if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack()) {
				tx.rollback();
			}
		} catch (RuntimeException e) {
			// the commit's failure is reported
		} finally {
			closeSession();
		}
	}
}
