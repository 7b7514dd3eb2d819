/*
 * Stores a message as a PDF rendering: the email-to-PDF converter produces the file, and it is
 * archived under a name made from the message id, with the mail-as-PDF index settings.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.emailtopdf.EmailToPdfConverter;
import com.talrarex.PlusEFaktura.util.emailtopdf.EmailToPdfConverterImpl;

import java.io.File;
import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class AddMailAsPdfToArchiveAction {

	public static Logger log = Logger.getLogger(AddMailAsPdfToArchiveAction.class);

	/**
	 * Archives the message as a PDF filled from the DOCX template, with the indexes of section
	 * AddMailAsPdfToArchiveAction. When no PDF comes out, nothing is archived.
	 */
	public static void addMailAsPdf(Message message, String msgId, AdditionalOptions additionalOptions, String docClassName) throws MessagingException, IOException {
		log.info("Dodawanie wiadomosci " + msgId + " do archiwum jako plik pdf");
		EmailToPdfConverter converter = new EmailToPdfConverterImpl();
		File pdf = converter.convert(message, additionalOptions);
		if (pdf == null) {
			log.warn("Nie udalo sie utworzyc pliku pdf z wiadomosci " + msgId + ". Wiadomosc nie zostala dodana do archiwum jako plik pdf");
			return;
		}
		String fileName = AddToArchiveAction.buildFileName(msgId, "pdf");
		// Only the sender and message id indexes are filled; the five nulls make buildIndexes skip
		// date, subject, content, file name and extension.
		AddToArchiveAction.addFile(pdf, fileName, docClassName,
				AddToArchiveAction.buildIndexes(message, msgId, fileName, additionalOptions.getEmailToIndexForMailAsPdf(),
						null, null, null, null, null, additionalOptions.getMessageIdToIndexForMailAsPdf()),
				additionalOptions.getAddFileAsNewVerForMail(), additionalOptions);
	}
}
