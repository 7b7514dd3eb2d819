/*
 * Gives every mail test a new GreenMail server with SMTP, POP3 and IMAP on fixed local ports, and
 * the tools to drive the mailbox job against it. A test sends mail over SMTP with send, builds an
 * INI file with ini that points the job at the same ports, runs the job with run, then checks the
 * outcome through reports, query and subjects. setUpMail has to run before any of these, because
 * the users and servers exist only after it. tearDownMail frees the ports for the next test. The
 * mailbox constants, PASSWORD and the port numbers are repeated literally in ini, smtpSession and
 * subjects, so they must change together.
 */
package com.talrarex.PlusEFaktura.util;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Before;

/**
 * A GreenMail server in the test's JVM with the mailboxes faktury@localhost (IMAP) and
 * poczta@localhost (POP3), beside the test database and archive folder, for each test.
 */
public abstract class MailTestSupport extends DatabaseTestSupport {

	/**
	 * IMAP_BOX and POP3_BOX are the two mailboxes in the default INI, in that order, so the IMAP
	 * box is always checked first; SUPPLIER and ACCOUNTING only send or receive.
	 */
	protected static final String IMAP_BOX = "faktury@localhost";
	protected static final String POP3_BOX = "poczta@localhost";
	protected static final String SUPPLIER = "dostawca@localhost";
	protected static final String ACCOUNTING = "ksiegowosc@localhost";
	/**
	 * setUpMail gives every user this password, and the default INI's Passwords entry repeats it
	 * as literal text.
	 */
	protected static final String PASSWORD = "haslo";

	protected GreenMail greenMail;

	@Before
	public void setUpMail() throws Exception {
		// A server per test means every mailbox starts empty, and the fixed ports must match the
		// INI defaults and the ports in smtpSession and subjects.
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(13025, null, "smtp"), new ServerSetup(13110, null, "pop3"),
				new ServerSetup(13143, null, "imap") });
		greenMail.start();
		// The login is always the address, which the INI's Logins entry relies on;
		// "inny@localhost" also gets a mailbox so tests can use it as a sender or a seen-row
		// owner.
		for (String address : new String[] { IMAP_BOX, POP3_BOX, SUPPLIER, ACCOUNTING, "inny@localhost" }) {
			greenMail.setUser(address, address, PASSWORD);
		}
	}

	@After
	public void tearDownMail() {
		greenMail.stop();
	}

	/**
	 * "supplier|status|deleted|forwarded" of each report, in the order saved.
	 */
	protected static List<String> reports() throws Exception {
		// Ordering by id keeps the save order, so tests compare the result with fixed lists in
		// which an unset column reads "null".
		return query("select supplier, status, deleted, forwarded from pm_efakt_report order by id");
	}

	/**
	 * An INI file with both mailboxes, archiving attachments only; "Section.Key=value" entries
	 * change or add keys.
	 */
	protected String ini(String... overrides) throws Exception {
		// Insertion order keeps a section's default keys together so its header is written once;
		// an override of an existing key keeps that key's place, while a new key goes to the end.
		Map<String, String> keys = new LinkedHashMap<String, String>();
		for (String entry : new String[] {
				"MailboxesParams.Emails=" + IMAP_BOX + ";" + POP3_BOX, "MailboxesParams.Logins=" + IMAP_BOX + ";" + POP3_BOX,
				"MailboxesParams.Passwords=haslo;haslo", "MailboxesParams.IncomingEmailsPorts=13143;13110",
				"MailboxesParams.OutgoingEmailsPorts=13025;13025", "MailboxesParams.IncomingEmailsServers=localhost;localhost",
				"MailboxesParams.OutgoingEmailsServers=localhost;localhost", "MailboxesParams.Auths=TRUE;TRUE",
				"MailboxesParams.Protocols=imap;pop3", "MailboxesParams.SSLs=FALSE;FALSE", "MailboxesParams.NTLMs=FALSE;FALSE",
				"PlusEFakturaConfiguration.AddAttachmentsToArchive=TRUE", "PlusEFakturaConfiguration.DirPathForTempFile=" + workDir.getPath(),
				"PlusEFakturaConfiguration.DeleteTemporaryFile=TRUE", "PlusEFakturaConfiguration.CheckOnlyUnseenMessages=TRUE",
				"AddAttachmentsToArchiveAction.DocClassName=Faktury", "AddAttachmentsToArchiveAction.AcceptableExts=EDI",
				"AddAttachmentsToArchiveAction.IgnoredExts=P7S", "AddAttachmentsToArchiveAction.EmailToIndex=EMAIL",
				"AddAttachmentsToArchiveAction.DateToIndex=DATA", "AddAttachmentsToArchiveAction.SubjectToIndex=TEMAT",
				"AddAttachmentsToArchiveAction.ContentToIndex=TRESC", "AddAttachmentsToArchiveAction.AttachmentNameToIndex=NAZWA_ZALACZNIKA",
				"AddAttachmentsToArchiveAction.ExtensionToIndex=ROZSZERZENIE", "AddAttachmentsToArchiveAction.MessageIdToIndex=MESSAGE_ID",
				"AddMailsToArchiveAction.DocClassName=Wiadomosci", "AddMailAsPdfToArchiveAction.DocClassName=WiadomosciPdf" }) {
			// Each entry is split at its first '=', so a value may itself contain '='; an entry
			// without '=' makes substring throw.
			keys.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		}
		for (String entry : overrides) {
			// An override of an existing key replaces its value, e.g.
			// "PlusEFakturaConfiguration.AddAttachmentsToArchive=FALSE" turns the default TRUE to
			// FALSE without moving the key.
			keys.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		}
		StringBuilder text = new StringBuilder();
		String section = "";
		for (Map.Entry<String, String> key : keys.entrySet()) {
			String keySection = key.getKey().substring(0, key.getKey().indexOf('.'));
			// A header is written whenever the section differs from the previous key's, so an
			// appended key such as "PlusEFakturaConfiguration.CheckSupplier=TRUE" opens a second
			// [PlusEFakturaConfiguration] block after the last default section.
			if (!keySection.equals(section)) {
				section = keySection;
				text.append("[").append(section).append("]\n");
			}
			// Drops the "Section." prefix, so "MailboxesParams.Emails" is written as "Emails=..."
			// under [MailboxesParams].
			text.append(key.getKey().substring(section.length() + 1)).append("=").append(key.getValue()).append("\n");
		}
		// The file is created in workDir, and the returned path is what run passes to the job.
		File file = File.createTempFile("PlusEFaktura", ".ini", workDir);
		FileUtils.writeStringToFile(file, text.toString(), StandardCharsets.UTF_8);
		return file.getPath();
	}

	protected static void run(String iniPath) {
		// Every normal test passes 1000 as the third argument; the licence test calls
		// checkMailboxes itself with 0 to get a "license limit reached" report.
		PlusEFakturaTask.checkMailboxes(iniPath, "licencja.lic", 1000);
	}

	/**
	 * Sends a plain text mail with the given attachments: name, then bytes, in turn.
	 */
	protected void send(String from, String to, String subject, String text, Object... attachments) throws Exception {
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(text, "UTF-8");
		multipart.addBodyPart(body);
		// Attachments come in (name, bytes) pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException and swapped types throw ClassCastException.
		for (int i = 0; i < attachments.length; i += 2) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) attachments[i + 1],
					((String) attachments[i]).endsWith(".pdf") ? "application/pdf" : "application/octet-stream")));
			attachment.setFileName((String) attachments[i]);
			attachment.setDisposition(MimeBodyPart.ATTACHMENT);
			multipart.addBodyPart(attachment);
		}
		// The session points at the test SMTP port, which is how Transport.send delivers to
		// GreenMail rather than to a real host.
		MimeMessage message = new MimeMessage(smtpSession());
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, to);
		message.setSubject(subject, "UTF-8");
		// The sent date is the current time, which the archive test compares with today's date in
		// its DATA index.
		message.setSentDate(new java.util.Date());
		message.setContent(multipart);
		Transport.send(message);
	}

	protected Session smtpSession() {
		Properties props = new Properties();
		props.put("mail.smtp.host", "localhost");
		props.put("mail.smtp.port", "13025");
		// getInstance makes a new session on each call instead of sharing the JVM-wide default
		// one.
		return Session.getInstance(props);
	}

	/**
	 * Subjects of the messages in an IMAP folder of a mailbox ("INBOX" or a folder made by a copy).
	 */
	protected List<String> subjects(String address, String folderName) throws Exception {
		List<String> subjects = new ArrayList<String>();
		Properties props = new Properties();
		// Plain IMAP without SSL, matching SSLs=FALSE in the default INI.
		Store store = Session.getInstance(props).getStore("imap");
		store.connect("localhost", 13143, address, PASSWORD);
		try {
			Folder folder = store.getFolder(folderName);
			// A folder that was never created gives an empty list instead of an exception, so a
			// test can assert that nothing was copied there.
			if (folder.exists()) {
				// Read-only access, and close(false) which expunges nothing, leave the mailbox as
				// the job left it.
				folder.open(Folder.READ_ONLY);
				for (Message message : folder.getMessages()) {
					subjects.add(message.getSubject());
				}
				folder.close(false);
			}
		} finally {
			// The finally block closes the connection even when opening or reading the folder
			// throws.
			store.close();
		}
		return subjects;
	}

	/**
	 * A one-page PDF holding the lines of text.
	 */
	public static byte[] pdf(String... lines) throws Exception {
		PDDocument document = new PDDocument();
		PDPage page = new PDPage();
		document.addPage(page);
		PDPageContentStream content = new PDPageContentStream(document, page);
		content.beginText();
		content.setFont(PDType1Font.HELVETICA, 12);
		// Text starts 50 points from the left and 700 points up from the bottom of the page, and
		// each line is drawn 20 points below the one before.
		content.moveTextPositionByAmount(50, 700);
		for (String line : lines) {
			content.drawString(line);
			content.moveTextPositionByAmount(0, -20);
		}
		content.endText();
		// The content stream is closed before save so the page's drawing is complete in the saved
		// bytes.
		content.close();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		document.save(output);
		document.close();
		return output.toByteArray();
	}
}
