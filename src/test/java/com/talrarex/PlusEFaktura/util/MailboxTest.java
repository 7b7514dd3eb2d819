/*
 * Runs the whole mailbox job through run against GreenMail and checks what it leaves behind:
 * report rows, seen-mail rows, archived documents and the IMAP folders of the boxes. Each test
 * sends its mail first, builds an INI with overrides for the behaviour under test, runs the job
 * once or more, then asserts. Reports are read in id order, and the IMAP box is listed first in
 * the configuration, so its rows come before the POP3 box's.
 */
package com.talrarex.PlusEFaktura.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * The mailbox job as the scheduler starts it: PlusEFakturaTask over GreenMail.
 */
public class MailboxTest extends MailTestSupport {

	@Test
	public void taskChecksEachMailboxOverImapAndPop3() throws Exception {
		send(SUPPLIER, IMAP_BOX, "Faktura IMAP", "Tresc faktury", "fv1.pdf", pdf("FAKTURA 1"));
		send(SUPPLIER, POP3_BOX, "Faktura POP3", "Tresc", "fv2.pdf", pdf("FAKTURA 2"));

		run(ini());

		// The IMAP box comes first in Emails, so its report is row one; each message with one
		// accepted attachment gets the status "attachments: 1".
		assertEquals(Arrays.asList(SUPPLIER + "|attachments: 1|null|null", SUPPLIER + "|attachments: 1|null|null"), reports());
		// Each processed message leaves a seen-mail row named after the mailbox that held it.
		assertEquals(Arrays.asList(IMAP_BOX, POP3_BOX), query("select email from pm_efakt_seen_mails order by id"));
		List<Properties> documents = documents("Faktury");
		assertEquals(2, documents.size());
		Properties imapDocument = documents.get(0);
		assertEquals("fv1.pdf", imapDocument.getProperty("fileName"));
		assertEquals(SUPPLIER, imapDocument.getProperty("index.EMAIL"));
		// The DATA index holds the sent date as yyyy-MM-dd, and send stamps mail with the current
		// time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), imapDocument.getProperty("index.DATA"));
		assertEquals("Faktura IMAP", imapDocument.getProperty("index.TEMAT"));
		assertEquals("Tresc faktury", imapDocument.getProperty("index.TRESC"));
		assertEquals("fv1.pdf", imapDocument.getProperty("index.NAZWA_ZALACZNIKA"));
		assertEquals("pdf", imapDocument.getProperty("index.ROZSZERZENIE"));
		// Without the sequence option, the MESSAGE_ID index equals the emailid stored in the
		// report, and it starts with "<" like a Message-ID header.
		assertEquals(query("select emailid from pm_efakt_report order by id").get(0), imapDocument.getProperty("index.MESSAGE_ID"));
		assertTrue(imapDocument.getProperty("index.MESSAGE_ID").startsWith("<"));
		assertEquals("fv2.pdf", documents.get(1).getProperty("fileName"));
	}

	@Test
	public void onlyUnseenMailIsReadUntilTheMailboxIsForgotten() throws Exception {
		// The same INI path is reused so every run sees identical settings.
		String ini = ini();
		send(SUPPLIER, IMAP_BOX, "Pierwsza", "a", "fv1.pdf", pdf("1"));
		run(ini);
		send(SUPPLIER, IMAP_BOX, "Druga", "b", "fv2.pdf", pdf("2"));
		// With CheckOnlyUnseenMessages=TRUE the second run reads only the new message, so two runs
		// over two messages make two reports, not three.
		run(ini);
		assertEquals(2, reports().size());

		// Removing the IMAP box's seen rows makes both messages new again: the third run adds 2
		// reports (total 4) and writes 2 fresh seen rows in place of the removed ones.
		new SeenMailsManager().deleteAll(IMAP_BOX);
		run(ini);
		assertEquals(4, reports().size());
		assertEquals(2, query("select id from pm_efakt_seen_mails").size());
	}

	@Test
	public void supplierCheckForwardsCopiesAndDeletesMailOfOtherSenders() throws Exception {
		// The template rows differ from the real addresses in case, so the match on supplier and
		// mailbox ignores case.
		insert("insert into pm_efakt_template (supplierEmail, mailboxEmail) values (?, ?)", "Dostawca@Localhost", "FAKTURY@localhost");
		send(SUPPLIER, IMAP_BOX, "Od dostawcy", "a", "fv1.pdf", pdf("1"));
		send("inny@localhost", IMAP_BOX, "Od innego", "b", "fv2.pdf", pdf("2"));
		// Over POP3 the filter reads the From header as written: a sender without "@" before the supplier.
		insert("insert into pm_efakt_template (supplierEmail, mailboxEmail) values (?, ?)", SUPPLIER, POP3_BOX);
		// Built by hand because send sets From from one address; this From header holds two
		// entries, the first without '@'.
		MimeMessage twoSenders = new MimeMessage(smtpSession());
		twoSenders.setHeader("From", "nikt, " + SUPPLIER);
		twoSenders.setRecipients(Message.RecipientType.TO, POP3_BOX);
		twoSenders.setSubject("Od dwoch");
		twoSenders.setText("c");
		Transport.send(twoSenders);

		// The overrides turn on the supplier check and send rejected mail three ways: forwarded to
		// ACCOUNTING, deleted, and copied into an "Odrzucone" folder.
		run(ini("PlusEFakturaConfiguration.CheckSupplier=TRUE", "PlusEFakturaConfiguration.ForwardUnsupportedMessagesTo=" + ACCOUNTING,
				"PlusEFakturaConfiguration.DeleteUnsupportedMessages=TRUE", "PlusEFakturaConfiguration.CopyUnsupportedMessagesTo=Odrzucone"));

		// The supplier's mail is archived; the other sender's mail is reported as unsupported,
		// deleted and forwarded; the two-sender POP3 mail gets an empty supplier and "no
		// attachments", not "unsupported".
		assertEquals(Arrays.asList(SUPPLIER + "|attachments: 1|null|null", "inny@localhost|unsupported|true|true", "|no attachments|null|null"), reports());
		// The forward's subject is the original subject plus the sender, the IMAP uid and a reason
		// text.
		assertEquals(Collections.singletonList("Od innego (from: inny@localhost, uid:2 - nieakceptowany dostawca)"), subjects(ACCOUNTING, "INBOX"));
		assertEquals(Collections.singletonList("Od dostawcy"), subjects(IMAP_BOX, "INBOX"));
		// The rejected mail has left INBOX yet is kept in the copy folder, so the copy happens
		// before the delete.
		assertEquals(Collections.singletonList("Od innego"), subjects(IMAP_BOX, "Odrzucone"));
	}

	@Test
	public void processedAndUnprocessedMailIsForwardedCopiedAndDeletedEachItsWay() throws Exception {
		send(SUPPLIER, IMAP_BOX, "Faktura", "a", "fv1.pdf", pdf("1"));
		// ".txt" is not among the AcceptableExts of the default INI (only EDI), so this message
		// counts as unprocessed.
		send(SUPPLIER, IMAP_BOX, "Cennik", "b", "cennik.txt", "cennik".getBytes("UTF-8"));

		run(ini("PlusEFakturaConfiguration.ForwardEmail=TRUE", "ForwardEmailAction.Addresses=" + ACCOUNTING,
				"PlusEFakturaConfiguration.ForwardUnprocessedMessagesTo=" + ACCOUNTING, "PlusEFakturaConfiguration.CopyMessagesTo=Przetworzone",
				"PlusEFakturaConfiguration.CopyUnprocessedMessagesTo=Nieprzetworzone", "PlusEFakturaConfiguration.DeleteMessagesAfterRead=TRUE",
				"PlusEFakturaConfiguration.DeleteUnprocessedMessages=FALSE"));

		// The processed mail is deleted and forwarded; the unprocessed one is forwarded but stays,
		// since DeleteUnprocessedMessages=FALSE, so its deleted column stays null.
		assertEquals(Arrays.asList(SUPPLIER + "|attachments: 1|true|true", SUPPLIER + "|attachments: 1|null|true"), reports());
		assertEquals(Arrays.asList("Faktura (from: dostawca@localhost, uid:1 - poprawnie przeanalizowana)",
				"Cennik (from: dostawca@localhost, uid:2 - zał. o nieakceptowanym rozszerzeniu lub ich brak)"), subjects(ACCOUNTING, "INBOX"));
		// Only the unprocessed message remains in INBOX; each message also has a copy in the
		// folder for its outcome.
		assertEquals(Collections.singletonList("Cennik"), subjects(IMAP_BOX, "INBOX"));
		assertEquals(Collections.singletonList("Faktura"), subjects(IMAP_BOX, "Przetworzone"));
		assertEquals(Collections.singletonList("Cennik"), subjects(IMAP_BOX, "Nieprzetworzone"));

		// Opens the forward itself to check that it carries the original as an attached
		// message/rfc822 part; message 1 is the processed mail's forward, the first one delivered.
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("localhost", 13143, ACCOUNTING, PASSWORD);
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		Multipart forward = (Multipart) inbox.getMessage(1).getContent();
		assertTrue(forward.getBodyPart(0).isMimeType("message/rfc822"));
		assertEquals("Faktura", ((Message) forward.getBodyPart(0).getContent()).getSubject());
		store.close();
	}

	@Test
	public void licenceStopEndsTheRunWhenAnotherMailboxHasASeenRowOfTheSameUid() throws Exception {
		// A seen row owned by another mailbox under uid "1" is the condition named in the test,
		// and the job is given a limit of 0.
		insert("insert into pm_efakt_seen_mails (email, messageUid) values (?, ?)", "inny@localhost", "1");
		send(SUPPLIER, IMAP_BOX, "Faktura IMAP", "a", "fv1.pdf", pdf("1"));
		send(SUPPLIER, POP3_BOX, "Faktura POP3", "b", "fv2.pdf", pdf("2"));

		PlusEFakturaTask.checkMailboxes(ini(), "licencja.lic", 0);

		// The run stops after the first message: one "license limit reached" report and no report
		// at all from the POP3 box.
		assertEquals(Collections.singletonList(SUPPLIER + "|license limit reached|null|null"), reports());
		// No seen row is added, so the stopped message is not marked as read.
		assertEquals(Collections.singletonList("inny@localhost|1"), query("select email, messageUid from pm_efakt_seen_mails"));
	}

	@Test
	public void sequenceGivesTheMessageIds() throws Exception {
		// The sequence option makes the job number the message ids itself.
		String ini = ini("PlusEFakturaConfiguration.UseSequenceAsMessageIdGenerator=TRUE");
		send(SUPPLIER, IMAP_BOX, "Pierwsza", "a", "fv1.pdf", pdf("1"));
		send(SUPPLIER, IMAP_BOX, "Druga", "b", "fv2.pdf", pdf("2"));
		run(ini);
		send(SUPPLIER, IMAP_BOX, "Trzecia", "c", "fv3.pdf", pdf("3"));
		run(ini);

		// Numbering goes on from the previous run, 1 and 2 then 3, instead of starting again at 1.
		assertEquals(Arrays.asList("1", "2", "3"), query("select emailid from pm_efakt_report order by id"));
		assertEquals("3", documents("Faktury").get(2).getProperty("index.MESSAGE_ID"));
	}

	@Test
	public void configurationMistakesStopTheirMailboxOnly() throws Exception {
		send(SUPPLIER, IMAP_BOX, "Faktura IMAP", "a", "fv1.pdf", pdf("1"));
		send(SUPPLIER, POP3_BOX, "Faktura POP3", "b", "fv2.pdf", pdf("2"));

		// With attachment archiving turned off, neither mailbox leaves a report or a seen row.
		run(ini("PlusEFakturaConfiguration.AddAttachmentsToArchive=FALSE"));
		assertEquals(0, reports().size());
		assertEquals(0, query("select id from pm_efakt_seen_mails").size());

		// Three mailboxes: the first has the port "abc", the second a wrong password, the third is
		// the working POP3 box. Only the POP3 box records anything, since the first run recorded
		// nothing.
		run(ini("MailboxesParams.Emails=" + IMAP_BOX + ";" + IMAP_BOX + ";" + POP3_BOX, "MailboxesParams.Passwords=haslo;zle;haslo",
				"MailboxesParams.IncomingEmailsPorts=abc;13143;13110", "MailboxesParams.Logins=" + IMAP_BOX + ";" + IMAP_BOX + ";" + POP3_BOX,
				"MailboxesParams.Protocols=imap;imap;pop3", "MailboxesParams.OutgoingEmailsPorts=13025;13025;13025",
				"MailboxesParams.IncomingEmailsServers=localhost;localhost;localhost", "MailboxesParams.Auths=TRUE;TRUE;TRUE",
				"MailboxesParams.OutgoingEmailsServers=localhost;localhost;localhost", "MailboxesParams.SSLs=FALSE;FALSE;FALSE",
				"MailboxesParams.NTLMs=FALSE;FALSE;FALSE"));
		assertEquals(Collections.singletonList(POP3_BOX), query("select email from pm_efakt_seen_mails"));
		assertEquals(1, reports().size());
	}
}
