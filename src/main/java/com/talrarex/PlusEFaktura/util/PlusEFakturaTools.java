/*
 * Static mail-handling helpers: header decoding and address extraction, flattening a MIME tree
 * into leaf parts, temporary files, folder UIDs, the choice of a unique message id and the report
 * status text. The archive actions use decomposePart, getPartFileName and getFrom to find and
 * index attachments. getUniqueMessageId chooses between a database sequence, the Message-ID header
 * and the folder UID.
 */
package com.talrarex.PlusEFaktura.util;

import com.sun.mail.pop3.POP3Folder;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.database.DBUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class PlusEFakturaTools {

	public static Logger log = Logger.getLogger(PlusEFakturaTools.class);

	/**
	 * MIME-decoded text, e.g. "=?UTF-8?Q?Faktura_12?=" gives "Faktura 12". Text that can't be
	 * decoded is returned as it is.
	 */
	public static String decodeText(String text) {
		try {
			// Any exception, not only an unsupported charset, falls back to the raw text, so a
			// malformed header does not stop processing here.
			return MimeUtility.decodeText(text);
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * The bare address of "Name <a@b.pl>" or "a@b.pl"; null when the text holds no address.
	 */
	public static String getAddressFromString(String text) {
		// When there is a "<", the text between it and the next ">" is taken; otherwise the whole
		// trimmed text is used. A "<" without a closing ">" gives null.
		String address = StringUtils.contains(text, "<") ? StringUtils.substringBetween(text, "<", ">") : StringUtils.trim(text);
		return StringUtils.contains(address, "@") ? address.trim() : null;
	}

	/**
	 * The leaf parts of a part in order; multiparts are opened recursively.
	 */
	public static List<Part> decomposePart(Part part) throws MessagingException, IOException {
		List<Part> parts = new ArrayList<Part>();
		// Nested multiparts are flattened depth first, so an attachment inside an inner multipart
		// is found too. A message/rfc822 part is not opened and counts as one leaf.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				parts.addAll(decomposePart(multipart.getBodyPart(i)));
			}
		} else {
			parts.add(part);
		}
		return parts;
	}

	/**
	 * The text of the first text/plain part, null when there is none or it can't be read.
	 */
	public static String getMessageContent(Part message) {
		try {
			for (Part part : decomposePart(message)) {
				if (part.isMimeType("text/plain")) {
					// Only the first text/plain part counts, so a message that has only HTML gives
					// null.
					return (String) part.getContent();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	public static String getPartFileName(Part part) throws MessagingException {
		String fileName = part.getFileName();
		// Encoded file names, as sent for non-ASCII names, are decoded; a part without a name
		// gives null.
		return fileName == null ? null : decodeText(fileName);
	}

	/**
	 * Writes the bytes to a new temporary file with the given extension in the directory (the
	 * system's temporary directory when null).
	 */
	public static File saveBytesToFile(String dirPath, String extension, byte[] bytes) throws IOException {
		if (bytes == null) {
			throw new IOException("Brak danych do zapisu w pliku ." + extension);
		}
		// createTempFile puts a unique random part between prefix and suffix, so saves do not
		// overwrite each other. A directory that does not exist makes it throw IOException.
		File file = File.createTempFile("PlusEFaktura", "." + extension, dirPath == null ? null : new File(dirPath));
		FileUtils.writeByteArrayToFile(file, bytes);
		return file;
	}

	/**
	 * The UID that the message's IMAP or POP3 folder gives it.
	 */
	public static String getMessageUID(Message message) throws MessagingException {
		Folder folder = message.getFolder();
		// POP3 UIDs are strings; any other folder is cast to UIDFolder and its numeric UID is
		// returned as decimal text.
		if (folder instanceof POP3Folder) {
			return ((POP3Folder) folder).getUID(message);
		}
		return String.valueOf(((UIDFolder) folder).getUID(message));
	}

	/**
	 * The bare address of the first sender, "" when the message has none.
	 */
	public static String getFrom(Message message) throws MessagingException {
		Address[] from = message.getFrom();
		// A sender that yields no address also gives "", so callers can compare and look up
		// without checking for null.
		if (ArrayUtils.isEmpty(from) || from[0] == null) {
			return "";
		}
		return StringUtils.defaultString(getAddressFromString(decodeText(from[0].toString())));
	}

	/**
	 * The next value of the message id sequence when UseSequenceAsMessageIdGenerator is TRUE, else
	 * the Message-ID header, else the UID.
	 */
	public static String getUniqueMessageId(Message message, AdditionalOptions additionalOptions) throws MessagingException, SQLException {
		if (StringUtils.equalsIgnoreCase(additionalOptions.getUseSequenceAsMessageIdGenerator(), "TRUE")) {
			// With this option the header and UID are not consulted, and every call takes a new
			// sequence value, so the same message gets a different id each time.
			return getNextMessageIdFromSequence();
		}
		String[] messageIds = message.getHeader("Message-ID");
		// Only the first Message-ID header is used, and only when it is not blank; its value is
		// returned as it is, angle brackets included.
		if (ArrayUtils.isNotEmpty(messageIds) && StringUtils.isNotBlank(messageIds[0])) {
			return messageIds[0];
		}
		return getMessageUID(message);
	}

	private static String getNextMessageIdFromSequence() throws SQLException {
		Connection connection = DBUtils.connectToDB();
		if (connection == null) {
			throw new SQLException("Brak polaczenia z baza danych");
		}
		// The database-specific query takes the sequence name as its only parameter. The
		// connection is closed in finally whatever happens.
		try (PreparedStatement statement = connection.prepareStatement(NativeDatabase.getImplementation().getSequenceNextValueQuery())) {
			statement.setString(1, Constants.MESSAGE_ID_SEQUENCE_NAME);
			try (ResultSet resultSet = statement.executeQuery()) {
				resultSet.next();
				return resultSet.getString(1);
			}
		} finally {
			DBUtils.closeConnection(connection);
		}
	}

	/**
	 * The status text of the report, e.g. "analyzing".
	 */
	public static String getMsgStatusTranslation(MsgStatus msgStatus) {
		// toLowerCase without a locale follows the JVM's default locale.
		return msgStatus.name().toLowerCase();
	}
}
