/*
 * Static Hibernate data access for EdiToPdf rows: save, update and delete each write one entity,
 * while getForSupplier and getById each read one by fromEmail or id. Every method gets a session
 * from PlusEFakturaHibernateUtil and throws a HibernateException if it is null or closed. It then
 * runs the work in a transaction and commits, or rolls back and rethrows on HibernateException. In
 * finally it calls closeSession, then closes the session if it is still open, so no session is
 * kept between calls.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

public class EdiToPdfManager {

	public static void save(EdiToPdf ediToPdf) throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			// This throw happens before any transaction exists, so the catch block skips rollback
			// and the finally block still runs closeSession. The && order in the catch also keeps
			// session.isOpen() from being reached while session is null.
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			} 
			transaction=session.beginTransaction();
			session.save(ediToPdf);
			transaction.commit();
		} catch (HibernateException e) {
			// Rolls back only when a transaction was begun and the session is still open.
			// Exceptions other than HibernateException bypass this block but still reach finally.
			if(transaction != null && session.isOpen()) {
				transaction.rollback();
			}
			throw e;
		} finally {
			try {
				// closeSession runs first; the isOpen check then calls close only when
				// closeSession has left the session open.
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException e) {
				throw e;
			}			
		}
	}
	
	public static void update(EdiToPdf ediToPdf) throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			} 
			transaction=session.beginTransaction();
			session.update(ediToPdf);
			transaction.commit();
		} catch (HibernateException e) {
			if(transaction != null && session.isOpen()) {
				transaction.rollback();
			}
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException e) {
				throw e;
			}			
		}
	}
	
	public static void delete(EdiToPdf ediToPdf) throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			} 
			transaction=session.beginTransaction();
			session.delete(ediToPdf);
			transaction.commit();
		} catch (HibernateException e) {
			if(transaction != null && session.isOpen()) {
				transaction.rollback();
			}
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException e) {
				throw e;
			}			
		}
	}
	
	public static EdiToPdf getForSupplier(String fromEmail) throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		EdiToPdf ediToPdf = null;
		Criteria criteria = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			} 
			// The criteria is built before the transaction starts, so only the query itself runs
			// inside it.
			criteria = session.createCriteria(EdiToPdf.class);
			criteria.add(Restrictions.eq("fromEmail", fromEmail));
			transaction = session.beginTransaction();
			// uniqueResult returns null when no row has this fromEmail. When more than one does,
			// it throws a HibernateException subtype, which takes the rollback path.
			ediToPdf = (EdiToPdf) criteria.uniqueResult();
			transaction.commit();
		} catch (HibernateException e) {
			if(transaction != null && session.isOpen()) {
				transaction.rollback();
			}
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException e) {
				throw e;
			}			
		}
		
		return ediToPdf;
	}
	
	public static EdiToPdf getById(long id) throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		EdiToPdf ediToPdf = null;
		Criteria criteria = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			} 
			criteria = session.createCriteria(EdiToPdf.class);
			// The long id is boxed to Long for the equality restriction; a missing row yields
			// null.
			criteria.add(Restrictions.eq("id", id));
			transaction = session.beginTransaction();
			ediToPdf = (EdiToPdf) criteria.uniqueResult();
			transaction.commit();
		} catch (HibernateException e) {
			if(transaction != null && session.isOpen()) {
				transaction.rollback();
			}
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException e) {
				throw e;
			}			
		}
		
		return ediToPdf;
	}
	
}
