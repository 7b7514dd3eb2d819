/*
 * Drives the whole mailbox task end to end. Each test sends mail through MailTestSupport, runs the
 * task with an ini built from overrides, then checks the report strings, the archived documents of
 * each class and the mailbox contents. The report strings read as supplier, status, deleted and
 * forwarded joined by "|". Documents come back sorted by numeric id, so index 0 is the first one
 * archived.
 */
package com.talrarex.PlusEFaktura.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Test;

/**
 * Invoice attachments archived with their indexes, through the mailbox task.
 */
public class AddAttachmentsToArchiveActionTest extends MailTestSupport {

	@Test
	public void eachPdfAttachmentBecomesADocumentAndASameNameANewVersion() throws Exception {
		// Two PDFs in one mail are expected to give two documents and a single report counting two
		// attachments.
		send(SUPPLIER, IMAP_BOX, "Dwie faktury", "a", "fv1.pdf", pdf("1"), "fv2.pdf", pdf("2"));
		run(ini());
		// The same file name fv1.pdf from the same sender is expected to add version 2 to the
		// first document, with the new subject as TEMAT, instead of creating a third document.
		send(SUPPLIER, IMAP_BOX, "Korekta", "b", "fv1.pdf", pdf("1 korekta"));
		run(ini());

		assertEquals(Arrays.asList(SUPPLIER + "|attachments: 2|null|null", SUPPLIER + "|attachments: 1|null|null"), reports());
		List<Properties> documents = documents("Faktury");
		assertEquals(2, documents.size());
		assertEquals("2", documents.get(0).getProperty("version"));
		assertEquals("Korekta", documents.get(0).getProperty("index.TEMAT"));
		assertEquals("1", documents.get(1).getProperty("version"));
		// No PDF may be left directly in the work folder after archiving.
		assertEquals(0, new File(workDir.getPath()).list((dir, name) -> name.endsWith(".pdf")).length);
	}

	@Test
	public void ignoredAttachmentIsSkippedAndAnUnacceptedOneLeavesTheMailUnprocessed() throws Exception {
		// The .p7s file is skipped without making the mail unprocessed, so the count stays 1.
		send(SUPPLIER, IMAP_BOX, "Podpisana", "a", "fv1.pdf", pdf("1"), "fv1.p7s", new byte[] { 1, 2 });
		// A lone .jpg is not accepted, so this mail counts as unprocessed.
		send(SUPPLIER, IMAP_BOX, "Zdjecie", "b", "foto.jpg", new byte[] { 3, 4 });

		// The processed mail is deleted after reading; the unprocessed one is forwarded to
		// ACCOUNTING and kept in the box.
		run(ini("PlusEFakturaConfiguration.ForwardUnprocessedMessagesTo=" + ACCOUNTING, "PlusEFakturaConfiguration.DeleteMessagesAfterRead=TRUE",
				"PlusEFakturaConfiguration.DeleteUnprocessedMessages=FALSE"));

		assertEquals(Arrays.asList(SUPPLIER + "|attachments: 1|true|null", SUPPLIER + "|attachments: 1|null|true"), reports());
		assertEquals(1, documents("Faktury").size());
		// Only the unprocessed mail stays in the box, because DeleteUnprocessedMessages is FALSE.
		assertEquals(Collections.singletonList("Zdjecie"), subjects(IMAP_BOX, "INBOX"));
		assertEquals(1, subjects(ACCOUNTING, "INBOX").size());
	}

	@Test
	public void ediAttachmentOfASupplierWithAConversionIsArchivedAsPdf() throws Exception {
		File template = new File(workDir, "szablon.docx");
		FileUtils.copyFile(new File("src/test/resources/edi/faktura-szablon.docx"), template);
		// Registers an EDI-to-PDF conversion with a DOCX template for SUPPLIER, so that sender's
		// .edi attachment is converted before archiving.
		insert("insert into pm_efakt_edi_to_pdf (fromEmail, ediType, templatePath, docxToPdfConverterType, fileName) values (?, ?, ?, ?, ?)",
				SUPPLIER, "UN/EDIFACT D96A", template.getPath(), "Docx4J", "szablon.docx");
		send(SUPPLIER, IMAP_BOX, "Faktura EDI", "a", "fv12.edi", FileUtils.readFileToByteArray(new File("src/test/resources/edi/faktura.edi")));

		run(ini());

		List<Properties> documents = documents("Faktury");
		assertEquals(1, documents.size());
		// The extension changes from .edi to .pdf while the base name is kept.
		assertEquals("fv12.pdf", documents.get(0).getProperty("fileName"));
		PDDocument pdf = PDDocument.load(new File(documents.get(0).getProperty("path")));
		// The text proves the template was filled from the EDI data, not copied empty.
		assertTrue(new PDFTextStripper().getText(pdf).contains("Faktura nr FV+12/2026"));
		pdf.close();
	}

	@Test
	public void attachmentsThatARuleOfTheSenderRecognisesGoToItsClass() throws Exception {
		// Two rules: one matches the file name for a differently cased sender address, the other
		// matches PDF text for SUPPLIER.
		insert("insert into pm_efakt_attachment (fromEmail, detectionType, detectionValue, actionType, actionValue) values (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
				"Dostawca@localhost", "PHRASEINFILENAME", "CENNIK", "ADDTODOCCLASS", "Inne",
				SUPPLIER, "PHRASEINCONTENT", "oferta promocyjna", "ADDTODOCCLASS", "Inne");
		// The price-list file only matches CENNIK if file names are compared ignoring case, and
		// list.pdf only matches its phrase if text is compared the same way. fv1.pdf matches
		// neither and stays an invoice.
		send(SUPPLIER, IMAP_BOX, "Mieszane", "a", "fv1.pdf", pdf("FAKTURA"), "cennik-2026.pdf", pdf("Ceny"),
				"list.pdf", pdf("Nasza OFERTA PROMOCYJNA"));

		run(ini());

		// The status counts all three attachments and the two sent to Inne.
		assertEquals(Collections.singletonList(SUPPLIER + "|attachments: 3, non-invoices: 2|null|null"), reports());
		assertEquals(1, documents("Faktury").size());
		List<Properties> others = documents("Inne");
		assertEquals(Arrays.asList("cennik-2026.pdf", "list.pdf"), Arrays.asList(others.get(0).getProperty("fileName"), others.get(1).getProperty("fileName")));
		assertEquals(SUPPLIER, others.get(0).getProperty("index.EMAIL"));
	}

	@Test
	public void indexesTheClassLacksAreSkippedOnContinueAndStopArchivingOtherwise() throws Exception {
		send(SUPPLIER, IMAP_BOX, "Pierwsza", "a", "fv1.pdf", pdf("1"));
		// Maps the subject to an index that Faktury lacks; under the default handling that index
		// is dropped and the document is still archived.
		run(ini("AddAttachmentsToArchiveAction.SubjectToIndex=NIEZNANY"));
		send(SUPPLIER, IMAP_BOX, "Druga", "b", "fv2.pdf", pdf("2"));
		// STOP makes the mapping failure halt archiving for this mail, including the mail archive
		// switched on here.
		run(ini("AddAttachmentsToArchiveAction.SubjectToIndex=NIEZNANY", "PlusEFakturaConfiguration.IndexesMappingException=STOP",
				"PlusEFakturaConfiguration.AddMailsToArchive=TRUE"));

		assertEquals(Arrays.asList(SUPPLIER + "|unmapped indexes: NIEZNANY|null|null", SUPPLIER + "|indexes mapping exception|null|null"), reports());
		assertEquals(1, documents("Faktury").size());
		assertEquals("fv1.pdf", documents("Faktury").get(0).getProperty("fileName"));
		// Wiadomosci stays empty, because AddMailsToArchive was on only for the run that failed.
		assertEquals(0, documents("Wiadomosci").size());
	}

	@Test
	public void reachedLicenceLimitLeavesTheMailUnseenAndEndsTheRun() throws Exception {
		send(SUPPLIER, IMAP_BOX, "Pierwsza", "a", "fv1.pdf", pdf("1"));
		send(SUPPLIER, IMAP_BOX, "Druga", "b", "fv2.pdf", pdf("2"));
		send(SUPPLIER, POP3_BOX, "Trzecia", "c", "fv3.pdf", pdf("3"));

		// Called directly with a limit of 1 instead of through run.
		PlusEFakturaTask.checkMailboxes(ini(), "licencja.lic", 1);

		// The second mail reaches the limit and the run ends, so the POP3 mail gets no report.
		assertEquals(Arrays.asList(SUPPLIER + "|attachments: 1|null|null", SUPPLIER + "|license limit reached|null|null"), reports());
		// Only the first IMAP mail, uid 1, is recorded as seen, so the second stays unseen for a
		// later run.
		assertEquals(Collections.singletonList(IMAP_BOX + "|1"), query("select email, messageUid from pm_efakt_seen_mails"));
		assertEquals(1, documents("Faktury").size());
	}
}
