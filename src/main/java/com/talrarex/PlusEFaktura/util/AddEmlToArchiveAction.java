/*
 * Stores a whole message as one .eml document. The message is serialised to bytes and written to a
 * temporary file. It is then archived under a name derived from the message id, with the per-mail
 * index settings, through AddToArchiveAction.
 */
package com.talrarex.PlusEFaktura.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class AddEmlToArchiveAction {

	public static Logger log = Logger.getLogger(AddEmlToArchiveAction.class);

	/**
	 * Archives the message as an .eml file with the indexes of section AddMailsToArchiveAction.
	 */
	public static void addEml(Message message, String msgId, AdditionalOptions additionalOptions, String docClassName) throws MessagingException, IOException {
		log.info("Dodawanie wiadomosci " + msgId + " do archiwum jako plik eml");
		ByteArrayOutputStream eml = new ByteArrayOutputStream();
		// writeTo gives the full MIME source, with headers and every part, so the archived file
		// can be opened again as the original mail.
		message.writeTo(eml);
		File file = PlusEFakturaTools.saveBytesToFile(additionalOptions.getDirPathForTempFile(), "eml", eml.toByteArray());
		// Unlike the random temporary name, this name depends only on the message id. The same
		// message therefore gets the same name and can become a new version when
		// AddFileAsNewVerForMail is TRUE.
		String fileName = AddToArchiveAction.buildFileName(msgId, "eml");
		AddToArchiveAction.addFile(file, fileName, docClassName,
				AddToArchiveAction.buildIndexes(message, msgId, fileName, additionalOptions.getEmailToIndexForMail(),
						additionalOptions.getDateToIndexForMail(), additionalOptions.getSubjectToIndexForMail(),
						additionalOptions.getContentToIndexForMail(), additionalOptions.getFileNameToIndexForMail(),
						additionalOptions.getExtensionToIndexForMail(), additionalOptions.getMessageIdToIndexForMail()),
				additionalOptions.getAddFileAsNewVerForMail(), additionalOptions);
	}
}
