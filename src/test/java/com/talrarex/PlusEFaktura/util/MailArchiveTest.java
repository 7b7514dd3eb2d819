/*
 * Runs the task with both mail archives switched on. It checks the .eml document, the indexes and
 * text of the generated PDF, rendering of HTML with an inline image, a user DOCX template
 * converted by LibreOffice, and missing classes. MAIL_ARCHIVES holds the baseline ini entries, and
 * with() appends overrides after them. The tests therefore expect a later entry for the same key
 * to win.
 */
package com.talrarex.PlusEFaktura.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.Test;

/**
 * Each processed mail archived as .eml and as a PDF filled from a DOCX template, through the task.
 */
public class MailArchiveTest extends MailTestSupport {

	/**
	 * TemplatePath is left empty, yet the tests still get a filled PDF, so a built-in template is
	 * used; Docx4J is the baseline converter.
	 */
	private static final String[] MAIL_ARCHIVES = { "PlusEFakturaConfiguration.AddMailsToArchive=TRUE",
			"PlusEFakturaConfiguration.AddMailAsPdfToArchive=TRUE", "AddMailsToArchiveAction.EmailToIndex=EMAIL",
			"AddMailsToArchiveAction.SubjectToIndex=TEMAT", "AddMailsToArchiveAction.FileNameToIndex=NAZWA_PLIKU",
			"AddMailsToArchiveAction.ExtensionToIndex=ROZSZERZENIE", "AddMailsToArchiveAction.MessageIdToIndex=MESSAGE_ID",
			"AddMailAsPdfToArchiveAction.EmailToIndex=EMAIL", "AddMailAsPdfToArchiveAction.MessageIdToIndex=MESSAGE_ID",
			"AddMailAsPdfToArchiveAction.TemplatePath=", "AddMailAsPdfToArchiveAction.DocxToPdfConverterType=Docx4J" };

	private static String[] with(String... overrides) {
		// Copies the baseline and puts the overrides at the end; for example, 11 entries plus 2
		// overrides give 13.
		String[] entries = java.util.Arrays.copyOf(MAIL_ARCHIVES, MAIL_ARCHIVES.length + overrides.length);
		System.arraycopy(overrides, 0, entries, MAIL_ARCHIVES.length, overrides.length);
		return entries;
	}

	private static String text(String path) throws Exception {
		// Loads the whole PDF and returns its extracted text, closing the document even when
		// extraction fails.
		PDDocument document = PDDocument.load(new File(path));
		try {
			return new PDFTextStripper().getText(document);
		} finally {
			document.close();
		}
	}

	@Test
	public void mailIsArchivedAsEmlAndAsPdfWithItsIndexes() throws Exception {
		// Overriding updateMessageID fixes the Message-ID, so the expected .eml file name is known
		// in advance.
		MimeMessage mail = new MimeMessage(smtpSession()) {
			@Override
			protected void updateMessageID() throws MessagingException {
				setHeader("Message-ID", "<faktura.3@dostawca>");
			}
		};
		mail.setFrom(new InternetAddress(SUPPLIER));
		mail.setRecipients(Message.RecipientType.TO, IMAP_BOX);
		mail.setRecipients(Message.RecipientType.CC, "inny@localhost");
		mail.setSubject("Faktura marcowa");
		mail.setSentDate(new java.util.Date());
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText("Linia pierwsza\r\nLinia druga");
		multipart.addBodyPart(body);
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(pdf("FAKTURA"), "application/pdf")));
		// A name with & and angle brackets checks that the PDF shows it unescaped.
		attachment.setFileName("fv1 & <kopia>.pdf");
		multipart.addBodyPart(attachment);
		mail.setContent(multipart);
		Transport.send(mail);

		run(ini(MAIL_ARCHIVES));

		// The identifier saved in the report is compared below with both archived copies.
		String msgId = query("select emailid from pm_efakt_report").get(0);
		Properties eml = documents("Wiadomosci").get(0);
		// The angle brackets and @ of <faktura.3@dostawca> each become an underscore in the file
		// name index.
		assertEquals("_faktura.3_dostawca_.eml", eml.getProperty("index.NAZWA_PLIKU"));
		assertEquals("eml", eml.getProperty("index.ROZSZERZENIE"));
		assertEquals(msgId, eml.getProperty("index.MESSAGE_ID"));
		assertEquals("Faktura marcowa", eml.getProperty("index.TEMAT"));
		try (InputStream input = new FileInputStream(eml.getProperty("path"))) {
			MimeMessage stored = new MimeMessage(Session.getInstance(new Properties()), input);
			assertEquals(msgId, stored.getMessageID());
			// Parsing the stored .eml again shows that the body survives, CRLF included.
			assertEquals("Linia pierwsza\r\nLinia druga", PlusEFakturaTools.getMessageContent(stored));
		}

		Properties pdf = documents("WiadomosciPdf").get(0);
		assertEquals(SUPPLIER, pdf.getProperty("index.EMAIL"));
		assertEquals(msgId, pdf.getProperty("index.MESSAGE_ID"));
		String text = text(pdf.getProperty("path"));
		assertTrue(text, text.contains("Temat: Faktura marcowa"));
		assertTrue(text, text.contains("Od: " + SUPPLIER));
		assertTrue(text, text.contains("Do: " + IMAP_BOX));
		assertTrue(text, text.contains("DW: inny@localhost"));
		assertTrue(text, text.contains(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
		// The size is shown as a whole number of KB after the unescaped name.
		assertTrue(text, text.matches("(?s).*fv1 & <kopia>\\.pdf \\(\\d+ KB\\).*"));
		// The CRLF in the body comes out as a bare newline in the extracted text.
		assertTrue(text, text.contains("Linia pierwsza\nLinia druga"));
	}

	@Test
	public void htmlMailIsShownWithItsInlineImageBesideAnImageWithoutContentId() throws Exception {
		// The 40-pixel-wide image is the one the HTML cites; the 10-pixel one never gets a
		// Content-ID.
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ByteArrayOutputStream otherPng = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", otherPng);
		MimeMultipart related = new MimeMultipart("related");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<html><body><p>Witaj <b>Janie</b></p><p><font color=\"red\">Pilne</font></p><img src=\"cid:logo1\"/></body></html>", "text/html; charset=UTF-8");
		related.addBodyPart(html);
		// An inline image without a Content-ID, which the PDF must not show.
		MimeBodyPart noContentId = new MimeBodyPart();
		noContentId.setDataHandler(new DataHandler(new ByteArrayDataSource(otherPng.toByteArray(), "image/png")));
		noContentId.setDisposition(MimeBodyPart.INLINE);
		related.addBodyPart(noContentId);
		MimeBodyPart logo = new MimeBodyPart();
		logo.setDataHandler(new DataHandler(new ByteArrayDataSource(png.toByteArray(), "image/png")));
		logo.setContentID("<logo1>");
		logo.setDisposition(MimeBodyPart.INLINE);
		related.addBodyPart(logo);
		MimeMessage mail = new MimeMessage(smtpSession());
		mail.setFrom(new InternetAddress(SUPPLIER));
		mail.setRecipients(Message.RecipientType.TO, IMAP_BOX);
		mail.setSubject("HTML");
		mail.setContent(related);
		Transport.send(mail);

		run(ini(MAIL_ARCHIVES));

		PDDocument document = PDDocument.load(new File(documents("WiadomosciPdf").get(0).getProperty("path")));
		String text = new PDFTextStripper().getText(document);
		assertTrue(text, text.contains("Witaj Janie"));
		assertTrue(text, text.contains("Pilne"));
		// No placeholder may remain, so ${contents} was replaced.
		assertFalse(text, text.contains("${contents}"));
		// Exactly one image on page 1, and it is 40 wide, so only the cid:logo1 image was
		// embedded.
		Map<String, PDXObjectImage> images = ((PDPage) document.getDocumentCatalog().getAllPages().get(0)).getResources().getImages();
		assertEquals(1, images.size());
		assertEquals(40, images.values().iterator().next().getWidth());
		document.close();
	}

	@Test
	public void userTemplateIsFilledAndConvertedThroughLibreOffice() throws Exception {
		// Builds a minimal DOCX with placeholders, so the test needs no template file on disk.
		WordprocessingMLPackage template = WordprocessingMLPackage.createPackage();
		template.getMainDocumentPart().addParagraphOfText("Moj szablon: ${subject} od ${from}");
		template.getMainDocumentPart().addParagraphOfText("${contents}");
		File templateFile = new File(workDir, "moj-szablon.docx");
		template.save(templateFile);
		send(SUPPLIER, IMAP_BOX, "Zamowienie", "Prosze o wycene", "fv1.pdf", pdf("1"));

		// The Office converter goes through LibreOffice, which the Producer check below confirms.
		run(ini(with("AddMailAsPdfToArchiveAction.TemplatePath=" + templateFile.getPath(), "AddMailAsPdfToArchiveAction.DocxToPdfConverterType=Office")));

		String path = documents("WiadomosciPdf").get(0).getProperty("path");
		String text = text(path);
		assertTrue(text, text.contains("Moj szablon: Zamowienie od " + SUPPLIER));
		assertTrue(text, text.contains("Prosze o wycene"));
		PDDocument document = PDDocument.load(new File(path));
		assertTrue(document.getDocumentInformation().getProducer().contains("LibreOffice"));
		document.close();
	}

	@Test
	public void missingClassArchivesNoMailButTheRunGoesOn() throws Exception {
		send(SUPPLIER, IMAP_BOX, "Faktura", "a", "fv1.pdf", pdf("1"));

		// Both class names are missing from document-classes.txt; mail archiving fails, but the
		// invoice is still archived and one report is saved.
		run(ini(with("AddMailsToArchiveAction.DocClassName=Brak", "AddMailAsPdfToArchiveAction.DocClassName=BrakPdf")));

		List<Properties> invoices = documents("Faktury");
		assertEquals(1, invoices.size());
		assertEquals(0, documents("Wiadomosci").size() + documents("WiadomosciPdf").size());
		// No folder may be created for a class that is not defined.
		assertFalse(new File(archiveDir, "Brak").exists());
		assertEquals(1, reports().size());
	}
}
