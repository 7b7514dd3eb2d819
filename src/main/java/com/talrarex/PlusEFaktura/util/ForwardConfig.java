/*
 * Holds one mailbox's outgoing-mail settings exactly as passed to the constructor and turns them
 * into a JavaMail session. ForwardEmailAction builds a session for each message it forwards and
 * uses getMailboxAddress as the sender.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.ini.INIFile;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.apache.commons.lang.StringUtils;

/**
 * How forwarded mail leaves a mailbox: through its outgoing server, from its own address, and,
 * when auth is TRUE, signed in with the mailbox's address and password. The INI file adds no
 * setting of its own.
 */
public class ForwardConfig {

	private String mailboxAddress;
	private String password;
	private String outgoingServer;
	private String outgoingPort;
	private String auth;

	public ForwardConfig(INIFile iniFile, String mailboxAddress, String password, String outgoingServer, String outgoingPort, String auth) {
		this.mailboxAddress = mailboxAddress;
		this.password = password;
		this.outgoingServer = outgoingServer;
		this.outgoingPort = outgoingPort;
		this.auth = auth;
	}

	public String getMailboxAddress() {
		return mailboxAddress;
	}

	/**
	 * A mail session for the mailbox's outgoing server.
	 */
	public Session buildSession() {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", outgoingServer);
		props.put("mail.smtp.port", outgoingPort);
		// The connect and read timeouts take the same constant, so a stalled server cannot block a
		// forward indefinitely.
		props.put("mail.smtp.connectiontimeout", Constants.CONNECT_TIMEOUT);
		props.put("mail.smtp.timeout", Constants.CONNECT_TIMEOUT);
		// Compared ignoring case; any other value, including null, gives a session with no login.
		if (StringUtils.equalsIgnoreCase(auth, "TRUE")) {
			props.put("mail.smtp.auth", "true");
			// Session.getInstance makes a new session on every call rather than the shared default
			// one, so mailboxes with different servers and credentials do not mix.
			return Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mailboxAddress, password);
				}
			});
		}
		return Session.getInstance(props);
	}
}
