/*
 * Reads the per-mailbox lists of section MailboxesParams and checks each mailbox in order, pairing
 * the entries of the different keys by position. Reaching the licence limit stops the remaining
 * mailboxes for this run.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.ini.INIFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The mailbox job as the host's scheduler starts it: one Mailbox.checkMailbox call per mailbox of
 * section MailboxesParams, whose keys hold one ";"-separated entry per mailbox.
 */
public class PlusEFakturaTask {

	public static Logger log = Logger.getLogger(PlusEFakturaTask.class);

	private static final String SECTION = "MailboxesParams";

	/**
	 * Checks every configured mailbox. A LicenseException ends the run before the next mailbox.
	 */
	public static void checkMailboxes(String iniFilePath, String licensePath, int limitSize) {
		INIFile iniFile = new INIFile(iniFilePath);
		// Emails drives the loop: a mailbox given only in other keys is never checked, and a
		// missing Emails key means no mailbox is checked.
		String[] emails = getEntries(iniFile, "Emails");
		String[] logins = getEntries(iniFile, "Logins");
		String[] passwords = getEntries(iniFile, "Passwords");
		String[] incomingPorts = getEntries(iniFile, "IncomingEmailsPorts");
		String[] outgoingPorts = getEntries(iniFile, "OutgoingEmailsPorts");
		String[] incomingServers = getEntries(iniFile, "IncomingEmailsServers");
		String[] outgoingServers = getEntries(iniFile, "OutgoingEmailsServers");
		String[] auths = getEntries(iniFile, "Auths");
		String[] protocols = getEntries(iniFile, "Protocols");
		String[] ssls = getEntries(iniFile, "SSLs");
		String[] ntlms = getEntries(iniFile, "NTLMs");

		for (int i = 0; i < emails.length; i++) {
			try {
				new Mailbox().checkMailbox(iniFile, emails[i], get(logins, i), get(passwords, i), get(incomingPorts, i),
						get(outgoingPorts, i), get(incomingServers, i), get(outgoingServers, i), get(auths, i),
						get(protocols, i), get(ssls, i), get(ntlms, i), licensePath, limitSize);
			} catch (LicenseException e) {
				// The method returns instead of moving on, so later mailboxes are not checked in
				// this run.
				log.warn(e.getMessage());
				Mailbox.clientLog.warn(e.getMessage());
				return;
			}
		}
	}

	private static String[] getEntries(INIFile iniFile, String key) {
		// splitPreserveAllTokens keeps empty entries, so "a;;c" gives three entries and positions
		// stay aligned across keys. A missing key gives an empty array.
		return StringUtils.splitPreserveAllTokens(StringUtils.defaultString(iniFile.getStringProperty(SECTION, key)), ";");
	}

	private static String get(String[] entries, int index) {
		// A shorter list gives null for missing positions; for example, with three emails but two
		// logins the third mailbox gets a null login. Entries that are present are trimmed.
		return index < entries.length ? entries[index].trim() : null;
	}

	/**
	 * Arguments: INI file path, licence path, limit of messages.
	 */
	public static void main(String[] args) {
		// args[2] must parse as an int; fewer than three arguments throw before any mailbox is
		// read.
		checkMailboxes(args[0], args[1], Integer.parseInt(args[2]));
	}
}
