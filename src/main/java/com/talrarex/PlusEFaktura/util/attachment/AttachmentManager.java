/*
 * Reads attachment rules through Hibernate criteria. Each public lookup builds equality
 * restrictions and hands them to getAll, which takes the shared session, runs the query inside a
 * transaction and always closes the session in finally. getFirst reduces that list to its first
 * element or null. So every call uses and releases its own session, and a HibernateException is
 * rolled back and rethrown unchanged.
 */
package com.talrarex.PlusEFaktura.util.attachment;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class AttachmentManager {

	/**
	 * Returns null when no rule has this id.
	 */
	public static Attachment getById(long id) throws HibernateException {
		return getFirst(Restrictions.eq("id", id));
	}

	/**
	 * Returns the rule of this sender with this detection, or null when there is none.
	 */
	public static Attachment getByParams(String fromEmail, String detectionType, String detectionValue) throws HibernateException {
		// All three fields must match exactly, so here the sender address is case-sensitive,
		// unlike in getByFromEmail.
		return getFirst(Restrictions.eq("fromEmail", fromEmail), Restrictions.eq("detectionType", detectionType),
				Restrictions.eq("detectionValue", detectionValue));
	}

	/**
	 * The rules of one sender, whose address is compared ignoring case.
	 */
	public static List<Attachment> getByFromEmail(String fromEmail) throws HibernateException {
		return getAll(Restrictions.eq("fromEmail", fromEmail).ignoreCase());
	}

	private static Attachment getFirst(Criterion... criterions) throws HibernateException {
		List<Attachment> attachments = getAll(criterions);
		// With several matches the first in query order wins, and no ordering is set.
		return attachments.isEmpty() ? null : attachments.get(0);
	}

	@SuppressWarnings("unchecked")
	private static List<Attachment> getAll(Criterion... criterions) throws HibernateException {
		Session session = null;
		Transaction transaction = null;
		try {
			session = PlusEFakturaHibernateUtil.getSession();
			// A missing or closed session is turned into a HibernateException, so callers see one
			// failure type.
			if(session == null || session.isOpen() == false) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			Criteria criteria = session.createCriteria(Attachment.class);
			for (Criterion criterion : criterions) {
				criteria.add(criterion);
			}
			// The transaction begins only after the criteria are built, so just the list call runs
			// inside it.
			transaction = session.beginTransaction();
			List<Attachment> attachments = criteria.list();
			transaction.commit();
			return attachments;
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
