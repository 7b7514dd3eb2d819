/*
 * Stores, looks up and removes SeenMails records through Hibernate. Each static method takes a
 * session from PlusEFakturaHibernateUtil, fails with a HibernateException if it is null or closed,
 * runs one transaction, and closes the session in finally. A HibernateException triggers a
 * rollback before it is rethrown. wasRead and delete(String, String) both select by the pair of
 * mailbox address and uid. deleteAll builds on getAll and delete(SeenMails), so every record it
 * removes gets its own session and transaction.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

public class SeenMailsManager {

	
	/**
	 * Inserts one record in its own transaction. Only a HibernateException causes a rollback; any
	 * other exception is rethrown with the transaction left as it was.
	 */
	public static void save(SeenMails seenMail) throws HibernateException, Exception {

		Session session = null;
		Transaction tx = null;
		
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			// This check runs before beginTransaction, so tx is still null and the catch block
			// skips the rollback.
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			tx = session.beginTransaction();

			session.save(seenMail);

			tx.commit();

		}  catch (HibernateException he) {
			try {
				// A non-null tx means the session was obtained, so session.isOpen() here cannot
				// hit a null session.
				if (tx != null && session.isOpen()) {
					tx.rollback();
				}
			} catch (HibernateException e1) {
				throw e1;
			}
			throw he;
		} catch (Exception he) {
			
			throw he;
		} finally {
			try {
				// Runs after success and failure alike. If closing throws, that exception replaces
				// any exception already on its way out of the try.
				PlusEFakturaHibernateUtil.closeSession();
				
				if(session != null && session.isOpen())
				{
					session.close();
				}
			} catch (HibernateException e1) {
				throw e1;
			}

		}
	}
	
	public static void delete(SeenMails seenMail) throws HibernateException, Exception {

		Session session = null;
		Transaction tx = null;
		
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			tx = session.beginTransaction();

			session.delete(seenMail);

			tx.commit();

		}  catch (HibernateException he) {
			try {
				if (tx != null && session.isOpen()) {
					tx.rollback();
				}
			} catch (HibernateException e1) {
				throw e1;
			}
			throw he;
		} catch (Exception he) {
			
			throw he;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				
				if(session != null && session.isOpen())
				{
					session.close();
				}
			} catch (HibernateException e1) {
				throw e1;
			}

		}
	}
	
	/**
	 * Returns the stored id for this uid and mailbox, or -1 if there is no match. For example, uid
	 * "42" saved for that address with id 7 gives 7, and an unknown uid gives -1. uniqueResult
	 * throws a HibernateException if more than one row matches.
	 */
	public static long wasRead(String sEmail, String uidNr) throws Exception{
		
		SeenMails seenMail = null;
		Session session = null;
		Transaction tx = null;
		long result = -1;
		
		try{
			session = PlusEFakturaHibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			tx = session.beginTransaction();
			
			
			
			seenMail = (SeenMails) session.createQuery("from SeenMails where messageUid=:uidNr and email=:sEmail").setParameter("uidNr", uidNr).setParameter("sEmail", sEmail).uniqueResult();
			
			tx.commit();
			
			// The return value is fixed before the finally block closes the session.
			return seenMail == null ? result : seenMail.getId();
		} catch (HibernateException he) {
			try {
				if (tx != null && session.isOpen()) {
					tx.rollback();
				}
			} catch (HibernateException e1) {
					throw e1;
			}
			throw he;
		} catch (Exception he) {
			
				throw he;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				
				if(session != null && session.isOpen())
				{
					session.close();
				}
			} catch (HibernateException e1) {
				throw e1;
			}

		}
		
	}
	
	public void deleteAll(String email) throws Exception
	{
		List<SeenMails> allSeenList = getAll();
		try {
			for (SeenMails seenMail : allSeenList) {
				String thisMail = seenMail.getEmail();
				if (thisMail != null) {

					if (email.equalsIgnoreCase(thisMail)) {
						delete(seenMail);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Has no catch for general exceptions, so only a HibernateException causes a rollback. An
	 * empty table gives an empty list.
	 */
	public static List<SeenMails> getAll() {
		
        List <SeenMails> result = null;
		Session session = null;
		Transaction tx = null;
		
		try {
            session = PlusEFakturaHibernateUtil.getSession();
			
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			tx = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(SeenMails.class);
			
			result = criteria.list();
			
			tx.commit();
		
		} catch (HibernateException he) {
			try {
				if (tx != null && session.isOpen()) {
					tx.rollback();
				}
			} catch (HibernateException e1) {
					throw e1;
			}
			throw he;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				
				if(session != null && session.isOpen())
				{
					session.close();
				}
			} catch (HibernateException e1) {
				throw e1;
			}

		}
		return result;
	}
	
	
	/**
	 * Matches on the mailbox address and uid, as wasRead does: uids are unique only within one
	 * mailbox. An unknown uid commits without change.
	 */
	public static void delete(String sEmail, String uid)throws HibernateException, Exception {
		Session session = null;
		Transaction tx = null;
		SeenMails seenMail = null;
		
		try{
			session = PlusEFakturaHibernateUtil.getSession();
			
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			tx = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(SeenMails.class);
			
			criteria.add(Restrictions.eq("messageUid", uid));
			criteria.add(Restrictions.eq("email", sEmail));
			
			// Throws a HibernateException if two rows share both the uid and the address, and
			// nothing is deleted.
			seenMail = (SeenMails) criteria.uniqueResult();
		
			if(seenMail != null)
			{
				session.delete(seenMail);
			}
			
			tx.commit();
		} catch (HibernateException he) {
			try {
				if (tx != null && session.isOpen()) {
					tx.rollback();
				}
			} catch (HibernateException e1) {
					throw e1;
			}

			throw he;
		} catch (Exception he) {
				throw he;
		} finally {
			
			try {
				PlusEFakturaHibernateUtil.closeSession();
				
				if(session != null && session.isOpen())
				{
					session.close();
				}
			} catch (HibernateException e1) {
				throw e1;
			}

		}
	}
	
	/**
	 * Pobiera przeczytane maile zapisane w bazie.
	 * @return zbior przeczytanych maili
	 * @throws HibernateException gdy sesja jest niedostepna lub operacja na bazie sie nie powiedzie
	 * @throws Exception przy innych bledach
	 */
	public static Set<SeenMails> getReadMessages()throws HibernateException, Exception {
		Session session = null;
		Transaction tx = null;
		
		try{
			session = PlusEFakturaHibernateUtil.getSession();
			
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			tx = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(SeenMails.class);
			
			// Reads every row without a filter, the same query as getAll. The set is built only
			// after the commit succeeds.
			List<SeenMails> readMessages = criteria.list();
			
			tx.commit();
			
			//LinkedHashSet usuwa duplikaty i zachowuje kolejnosc z listy
			Set<SeenMails> setResult = new LinkedHashSet<SeenMails>(readMessages);
			
			// The finally block still closes the session after this return value is fixed.
			return setResult;	
		
		} catch (HibernateException he) {
			try {
				if (tx != null && session.isOpen()) {
					tx.rollback();
				}
			} catch (HibernateException e1) {
					throw e1;
			}
			throw he;
		} catch (Exception he) {
			throw he;
		} finally {
			
			try {
				PlusEFakturaHibernateUtil.closeSession();
				
				if(session != null && session.isOpen())
				{
					session.close();
				}
			} catch (HibernateException e1) {
				throw e1;
			}

		}	
	}
}
