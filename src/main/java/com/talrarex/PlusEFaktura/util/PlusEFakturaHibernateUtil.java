/*
 * Hands out Hibernate sessions. The factory is built once, lazily, under a lock. Each thread
 * reuses its own session until closeSession removes it.
 */
package com.talrarex.PlusEFaktura.util;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * One session factory, built on first use from hibernate.cfg.xml (connection settings from
 * hibernate.properties or system properties), and one session per thread.
 */
public class PlusEFakturaHibernateUtil {

	private static SessionFactory sessionFactory;
	private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

	/**
	 * Synchronized so that two threads arriving at once build only one factory.
	 */
	private static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration().configure().buildSessionFactory();
		}
		return sessionFactory;
	}

	public static Session getSession() {
		Session session = SESSION.get();
		// A session that was closed elsewhere is replaced rather than returned.
		if (session == null || !session.isOpen()) {
			session = getSessionFactory().openSession();
			SESSION.set(session);
		}
		return session;
	}

	public static void closeSession() {
		Session session = SESSION.get();
		// Removing the session before closing it clears the thread's slot even if close throws.
		SESSION.remove();
		if (session != null && session.isOpen()) {
			session.close();
		}
	}
}
