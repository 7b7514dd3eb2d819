/*
 * Archiving steps shared by the actions. buildIndexes turns message fields into values keyed by
 * the configured index names, and buildFileName derives an archive name from a message id. addFile
 * streams a file into a document class through the host's document services. Callers build the
 * indexes first and then pass them with the file to addFile, which filters them against the class.
 */
package com.talrarex.PlusEFaktura.util;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Archiving shared by the attachment, eml and mail-as-pdf actions.
 */
public class AddToArchiveAction {

	public static Logger log = Logger.getLogger(AddToArchiveAction.class);

	/**
	 * Archives the file under fileName in the document class, with those of the indexes that the
	 * class has, as the AdministrationUserLogin user; as a new version of the document of the same
	 * name when addFileAsNewVer is TRUE. The file is deleted afterwards when DeleteTemporaryFile
	 * is TRUE.
	 * @return the document id
	 */
	public static String addFile(File file, String fileName, String docClassName, Map<String, String> indexes,
								 String addFileAsNewVer, AdditionalOptions additionalOptions) throws IOException {
		// The stream stays open while addDocument reads it. Try-with-resources closes it before
		// the finally block deletes the file.
		try (InputStream inputStream = new FileInputStream(file)) {
			DocumentClass documentClass = SpringContext.getBean(DocumentClassService.class).getDocumentClass(docClassName);
			if (documentClass == null) {
				throw new IOException("Klasa dokumentow " + docClassName + " nie istnieje w systemie PlusWorkflow");
			}
			// A copy is filtered, so the caller's map is left unchanged. Names the class lacks are
			// dropped silently; for example, Email and Date against a class with only Email keep
			// Email.
			Map<String, String> mappedIndexes = new HashMap<String, String>(indexes);
			mappedIndexes.keySet().retainAll(documentClass.getIndexNames());

			DocumentDefinition documentDef = new DocumentDefinition();
			documentDef.setDocumentClassId(documentClass.getId());
			documentDef.setFileName(fileName);
			documentDef.setDescription(fileName);
			documentDef.setUserName(additionalOptions.getAdministrationUserLogin());
			documentDef.setInputStream(inputStream);
			documentDef.setIndexes(mappedIndexes);
			// Only the text TRUE, in any case, asks for a new version; null or any other value
			// adds a new document.
			documentDef.setSaveAsNewVersion(StringUtils.equalsIgnoreCase(addFileAsNewVer, "TRUE"));
			WfDocument document = SpringContext.getBean(DocumentService.class).addDocument(documentDef);

			log.info("Dodano plik " + fileName + " do klasy dokumentow " + docClassName + ", id dokumentu: " + document.getId());
			return String.valueOf(document.getId());
		} finally {
			// Runs even when the class is missing or addDocument throws, so the temporary file is
			// removed whether archiving succeeded or not. Any other setting leaves the file on
			// disk.
			if (StringUtils.equalsIgnoreCase(additionalOptions.getDeleteTemporaryFile(), "TRUE")) {
				FileUtils.deleteQuietly(file);
			}
		}
	}

	/**
	 * The values of the named indexes of a message; a blank index name is not wanted.
	 */
	public static Map<String, String> buildIndexes(Message message, String msgId, String fileName, String emailToIndex,
			String dateToIndex, String subjectToIndex, String contentToIndex, String fileNameToIndex,
			String extensionToIndex, String messageIdToIndex) throws MessagingException {
		// Keys are the configured names, so two options naming the same index keep the later
		// value; for example, the message id overwrites the file name.
		Map<String, String> indexes = new HashMap<String, String>();
		if (StringUtils.isNotBlank(emailToIndex)) {
			indexes.put(emailToIndex, PlusEFakturaTools.getFrom(message));
		}
		// When the message has no sent date, the index is left out rather than emptied. The value
		// is year, month and day, each zero-padded.
		if (StringUtils.isNotBlank(dateToIndex) && message.getSentDate() != null) {
			indexes.put(dateToIndex, new SimpleDateFormat("yyyy-MM-dd").format(message.getSentDate()));
		}
		if (StringUtils.isNotBlank(subjectToIndex)) {
			// Subject and content default to an empty string, so a missing value still sets the
			// index.
			indexes.put(subjectToIndex, StringUtils.defaultString(message.getSubject()));
		}
		if (StringUtils.isNotBlank(contentToIndex)) {
			indexes.put(contentToIndex, StringUtils.defaultString(PlusEFakturaTools.getMessageContent(message)));
		}
		if (StringUtils.isNotBlank(fileNameToIndex)) {
			indexes.put(fileNameToIndex, fileName);
		}
		if (StringUtils.isNotBlank(extensionToIndex)) {
			// The extension keeps its case and is empty when the name has no dot.
			indexes.put(extensionToIndex, FilenameUtils.getExtension(fileName));
		}
		if (StringUtils.isNotBlank(messageIdToIndex)) {
			indexes.put(messageIdToIndex, msgId);
		}
		return indexes;
	}

	/**
	 * A file name made of the message id, e.g. "<a1@host>" and "eml" give "_a1_host_.eml".
	 */
	public static String buildFileName(String msgId, String extension) {
		// Every character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore, so the name holds no angle brackets or path separators. A null msgId is not
		// handled.
		return msgId.replaceAll("[^A-Za-z0-9._-]", "_") + "." + extension;
	}
}
