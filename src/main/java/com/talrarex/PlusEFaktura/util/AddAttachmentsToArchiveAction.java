/*
 * Archives the attachments of one incoming message. The public method first checks the licence
 * count and the index mapping. It then walks the message's leaf parts and keeps only attachments,
 * sending each one to one of three places: the class of a sender's rule, the configured invoice
 * class (converted from EDI to PDF first when the sender has a conversion), or a rejection.
 * findRule reads an attachment's text at most once through getText. addAttachment writes either
 * the converted PDF or the raw bytes to a file and hands it to AddToArchiveAction.addFile. Each
 * attachment's outcome goes into one AddResult, in part order.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.attachment.ActionTypes;
import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.PlusEFaktura.util.attachment.AttachmentManager;
import com.talrarex.PlusEFaktura.util.attachment.DetectionTypes;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdf;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfConverter;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfConverterImpl;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfManager;
import com.talrarex.PlusEFaktura.util.emailtopdf.EmailBuilderImpl;
import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.report.ReportManager;
import com.talrarex.ini.INIFile;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

public class AddAttachmentsToArchiveAction {

	public static Logger log = Logger.getLogger(AddAttachmentsToArchiveAction.class);
	/**
	 * Named logger that receives the warnings meant for the client's log, in addition to log.
	 */
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	/**
	 * Both constants are upper case because they are compared with the upper-cased extension and
	 * base content type.
	 */
	private static final String PDF = "PDF";
	private static final String PDF_CONTENT_TYPE = "APPLICATION/PDF";

	/**
	 * Archives the attachments of a message into DocClassName. Attachments with an ignored
	 * extension are skipped; those that a rule of the sender recognises go to the rule's class
	 * (non-invoices); those with an acceptable extension are invoices, converted to PDF first when
	 * the sender has an EDI conversion. Every other attachment gives "-2", a failed one "-1".
	 * @throws LicenseException when the saved reports reach limitSize
	 * @throws IndexesMappingException when the class lacks a configured index and
	 *         IndexesMappingException is not CONTINUE
	 */
	public static AddResult addAttachmentsToArchive(INIFile iniFile, String sEmail, Message message, String msgId,
			AdditionalOptions additionalOptions, String licensePath, int limitSize)
			throws IndexesMappingException, LicenseException, IOException {
		log.trace("********** addAttachmentsToArchive(sEmail=" + sEmail + ", msgId=" + msgId + ", limitSize=" + limitSize + ") **********");
		// The check runs before any work, so a message is not touched at all once the report count
		// has reached the limit. For example, limitSize 100 with 100 saved reports throws here.
		if (ReportManager.count() >= limitSize) {
			throw new LicenseException("Osiagnieto limit " + limitSize + " wiadomosci przewidziany licencja. Przerwanie pracy modulu Plus E-faktura");
		}

		AddResult addResult = new AddResult();
		String docClassName = additionalOptions.getDocClassName();
		// The class is looked up here only to validate index names; addFile looks it up again for
		// every attachment it archives.
		DocumentClass documentClass = SpringContext.getBean(DocumentClassService.class).getDocumentClass(docClassName);
		List<String> unmappedIndexes = new ArrayList<String>();
		// Only non-blank option values are checked, so an option left empty never counts as
		// unmapped. Missing names are collected rather than failing at the first one, so the
		// warning lists all of them.
		for (String indexName : Arrays.asList(additionalOptions.getEmailToIndexForAttachment(), additionalOptions.getDateToIndexForAttachment(),
				additionalOptions.getSubjectToIndexForAttachment(), additionalOptions.getContentToIndexForAttachment(),
				additionalOptions.getAttachmentNameToIndexForAttachment(), additionalOptions.getExtensionToIndexForAttachment(),
				additionalOptions.getMessageIdToIndexForAttachment())) {
			if (StringUtils.isNotBlank(indexName) && !documentClass.getIndexNames().contains(indexName)) {
				unmappedIndexes.add(indexName);
			}
		}
		if (!unmappedIndexes.isEmpty()) {
			String warning = "Klasa dokumentow " + docClassName + " nie posiada indeksow: " + StringUtils.join(unmappedIndexes, ", ");
			log.warn(warning);
			clientLog.warn(warning);
			// Any value other than CONTINUE (in any case, and including null) aborts before a
			// single attachment is archived. With CONTINUE the result is flagged and archiving
			// goes on; addFile later drops the indexes the class lacks.
			if (!StringUtils.equalsIgnoreCase(additionalOptions.getIndexesMappingException(), "CONTINUE")) {
				throw new IndexesMappingException(warning);
			}
			addResult.setUnmapped(true);
			addResult.setUnmappedIndexes(unmappedIndexes);
			addResult.setMsgStatus("unmapped indexes");
		}

		// Only MessagingException from reading the message is rethrown, as IOException with the
		// cause kept. A failure while archiving one attachment is caught inside addAttachment and
		// does not end the loop.
		try {
			String sFrom = PlusEFakturaTools.getFrom(message);
			// Rules and the EDI conversion depend only on the sender, so they are fetched once per
			// message rather than per attachment.
			List<Attachment> rules = AttachmentManager.getByFromEmail(sFrom);
			EdiToPdf ediToPdf = EdiToPdfManager.getForSupplier(sFrom);

			for (Part part : PlusEFakturaTools.decomposePart(message)) {
				String fileName = PlusEFakturaTools.getPartFileName(part);
				// Leaf parts that are not attachments, such as body text, are skipped without
				// adding an entry to docIds.
				if (!EmailBuilderImpl.isAttachmentPart(part.getDisposition(), fileName)) {
					continue;
				}
				// Both values are upper-cased so they compare with the upper-cased lists in
				// isOnList and with the PDF constants. A file name without a dot gives an empty
				// extension.
				String extension = StringUtils.upperCase(FilenameUtils.getExtension(fileName));
				String contentType = StringUtils.upperCase(new ContentType(part.getContentType()).getBaseType());

				// The ignore list wins over rules and the acceptable list: an ignored attachment
				// is neither read nor counted.
				if (isOnList(additionalOptions.getIgnoredExts(), extension, contentType)) {
					log.info("Pominieto zalacznik " + fileName + " o ignorowanym rozszerzeniu");
					continue;
				}

				// The attachment is read into memory once, and these bytes serve rule detection,
				// conversion and the temporary file.
				byte[] bytes = IOUtils.toByteArray(part.getInputStream());
				// Indexes are built with the attachment's own name, so the file name and extension
				// indexes describe the attachment rather than the message.
				Map<String, String> indexes = AddToArchiveAction.buildIndexes(message, msgId, fileName,
						additionalOptions.getEmailToIndexForAttachment(), additionalOptions.getDateToIndexForAttachment(),
						additionalOptions.getSubjectToIndexForAttachment(), additionalOptions.getContentToIndexForAttachment(),
						additionalOptions.getAttachmentNameToIndexForAttachment(), additionalOptions.getExtensionToIndexForAttachment(),
						additionalOptions.getMessageIdToIndexForAttachment());
				// Rules are tried before the acceptable list, so a rule can capture an attachment
				// whose type is also acceptable.
				Attachment rule = findRule(rules, fileName, bytes, isPdf(extension, contentType));

				if (rule != null) {
					log.info("Zalacznik " + fileName + " rozpoznany przez obsluge zalacznika o id " + rule.getId());
					// A rule-matched attachment is archived as it is, never converted, into the
					// class named by the rule's action value.
					addResult.getDocIds().add(addAttachment(bytes, extension, fileName, null, rule.getActionValue(), indexes, additionalOptions));
					// This is counted even when addAttachment returned "-1", so nonInvoices counts
					// matches, not successful archivings.
					addResult.setNonInvoices(addResult.getNonInvoices() + 1);
				} else if (isOnList(additionalOptions.getAcceptableExts(), extension, contentType)) {
					// A PDF, recognised by extension or by content type, is never converted. Any
					// other accepted type goes through the sender's conversion when there is one.
					// For example, an XML attachment is archived as a PDF for a sender with a
					// conversion and as raw XML for a sender without one.
					EdiToPdf conversion = isPdf(extension, contentType) ? null : ediToPdf;
					addResult.getDocIds().add(addAttachment(bytes, extension, fileName, conversion, docClassName, indexes, additionalOptions));
				} else {
					log.info("Zalacznik " + fileName + " o nieakceptowanym rozszerzeniu");
					// "-2" marks an attachment that passed the ignore list but matched neither a
					// rule nor the acceptable list.
					addResult.getDocIds().add("-2");
				}
			}
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
		return addResult;
	}

	private static boolean isOnList(String list, String extension, String contentType) {
		// Entries are separated by ";", upper-cased and trimmed, and blank entries are skipped.
		// For example, "pdf; xml;;" matches the extensions PDF and XML. An entry may also be a
		// MIME base type such as APPLICATION/PDF.
		for (String entry : StringUtils.split(StringUtils.upperCase(list), ";")) {
			entry = entry.trim();
			if (entry.length() > 0 && (entry.equals(extension) || entry.equals(contentType))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPdf(String extension, String contentType) {
		return PDF.equals(extension) || PDF_CONTENT_TYPE.equals(contentType);
	}

	/**
	 * The first rule of the sender whose phrase stands, ignoring case, in the file name
	 * (PHRASEINFILENAME) or in the text of the attachment (PHRASEINCONTENT) and whose action
	 * archives into a class; null when none does.
	 */
	private static Attachment findRule(List<Attachment> rules, String fileName, byte[] bytes, boolean pdf) throws IOException {
		// The text is extracted lazily, on the first content rule only, so an attachment whose
		// rules all test the file name is never parsed.
		String text = null;
		for (Attachment rule : rules) {
			// Rules with any other action type never match here, whatever their detection.
			if (!ActionTypes.ADDTODOCCLASS.name().equals(rule.getActionType())) {
				continue;
			}
			// Rules are tried in list order, and the first that matches wins, whether it tests the
			// name or the content.
			if (DetectionTypes.PHRASEINFILENAME.name().equals(rule.getDetectionType())
					&& StringUtils.containsIgnoreCase(fileName, rule.getDetectionValue())) {
				return rule;
			}
			if (DetectionTypes.PHRASEINCONTENT.name().equals(rule.getDetectionType())) {
				if (text == null) {
					text = getText(bytes, pdf);
				}
				if (StringUtils.containsIgnoreCase(text, rule.getDetectionValue())) {
					return rule;
				}
			}
		}
		return null;
	}

	private static String getText(byte[] bytes, boolean pdf) throws IOException {
		// A non-PDF attachment is decoded as UTF-8. A PDF is parsed with PDFBox, and if it cannot
		// be loaded, the IOException leaves addAttachmentsToArchive and ends the whole message.
		if (!pdf) {
			return new String(bytes, StandardCharsets.UTF_8);
		}
		PDDocument document = PDDocument.load(new ByteArrayInputStream(bytes));
		try {
			return new PDFTextStripper().getText(document);
		} finally {
			// Closing in finally releases the document even when text extraction throws.
			document.close();
		}
	}

	/**
	 * Archives an attachment; with an EDI conversion, the PDF converted from it.
	 * @return the document id, "-1" when conversion or archiving failed
	 */
	private static String addAttachment(byte[] bytes, String extension, String fileName, EdiToPdf ediToPdf, String docClassName,
			Map<String, String> indexes, AdditionalOptions additionalOptions) {
		try {
			File file;
			String archivedName = fileName;
			if (ediToPdf != null) {
				EdiToPdfConverter converter = new EdiToPdfConverterImpl();
				file = converter.convert(new ByteArrayInputStream(bytes), ediToPdf, additionalOptions);
				// A null from the converter is turned into an exception, so it ends in the catch
				// below and yields "-1".
				if (file == null) {
					throw new IOException("Blad konwersji pliku EDI " + fileName + " do pdf");
				}
				// The archived name keeps the base name and swaps the extension, for example
				// "inv_7.xml" becomes "inv_7.pdf".
				archivedName = FilenameUtils.getBaseName(fileName) + ".pdf";
			} else {
				// The temporary file's suffix is the upper-cased extension, or just "." when there
				// is none.
				file = PlusEFakturaTools.saveBytesToFile(additionalOptions.getDirPathForTempFile(), StringUtils.defaultString(extension), bytes);
			}
			return AddToArchiveAction.addFile(file, archivedName, docClassName, indexes, additionalOptions.getAddFileAsNewVerForAttachment(), additionalOptions);
		} catch (Exception e) {
			log.error("Blad podczas dodawania zalacznika " + fileName + " do archiwum: " + e.getMessage(), e);
			return "-1";
		}
	}
}
