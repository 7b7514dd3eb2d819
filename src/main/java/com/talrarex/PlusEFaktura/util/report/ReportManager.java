/*
 * Writes and counts Report rows. Each call takes a session from PlusEFakturaHibernateUtil and
 * opens its own transaction, and the session is closed in finally even on failure. A
 * HibernateException is rolled back and propagated unchanged.
 */
package com.talrarex.PlusEFaktura.util.report;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ReportManager {

	public static void save(Report report) throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();
			session.save(report);
			transaction.commit();
		} catch (HibernateException e) {
			// A non-null transaction means the session was obtained, so session cannot be null
			// here.
			if(transaction != null && session.isOpen()) {
				transaction.rollback();
			}
			throw e;
		} finally {
			PlusEFakturaHibernateUtil.closeSession();
		}
	}

	/**
	 * Number of saved reports, against which the licence limit is checked.
	 */
	public static long count() throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();
			// count(*) comes back as a Long, and an empty table gives 0.
			Long count = (Long) session.createQuery("select count(*) from Report").uniqueResult();
			transaction.commit();
			return count;
		} catch (HibernateException e) {
			if(transaction != null && session.isOpen()) {
				transaction.rollback();
			}
			throw e;
		} finally {
			PlusEFakturaHibernateUtil.closeSession();
		}
	}
}
