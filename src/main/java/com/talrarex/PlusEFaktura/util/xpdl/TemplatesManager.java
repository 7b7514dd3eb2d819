/*
 * Checks whether a supplier-to-mailbox pairing exists, in a session and transaction it opens and
 * always closes. Unlike the other managers, it turns a HibernateException into a
 * PlusEFakturaException and keeps only the message.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class TemplatesManager {

	/**
	 * True when a template joins the supplier's address to the mailbox, both compared ignoring case.
	 */
	public static boolean doesSupplierHaveTemplate(String supplierEmail, String mailboxEmail) throws PlusEFakturaException {
		Session session = null;
		Transaction transaction = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();
			// Both addresses are bound as named parameters; duplicate pairings only raise the
			// count, so the answer stays true.
			Long count = (Long) session.createQuery("select count(*) from Template where lower(supplierEmail) = lower(:supplierEmail) and lower(mailboxEmail) = lower(:mailboxEmail)")
					.setParameter("supplierEmail", supplierEmail).setParameter("mailboxEmail", mailboxEmail).uniqueResult();
			transaction.commit();
			return count > 0;
		} catch (HibernateException e) {
			if(transaction != null && session != null && session.isOpen()) {
				transaction.rollback();
			}
			// The original exception is not chained, so only its message survives, inside this
			// text.
			throw new PlusEFakturaException("Blad podczas sprawdzania szablonu dostawcy " + supplierEmail + ": " + e.getMessage());
		} finally {
			PlusEFakturaHibernateUtil.closeSession();
		}
	}
}
