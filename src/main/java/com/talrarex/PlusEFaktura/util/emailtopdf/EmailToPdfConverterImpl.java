/*
 * Renders a mail Message into a PDF file by filling a DOCX template. convert loads the template,
 * builds the Email, replaces each ${contents} paragraph with the HTML body imported as DOCX
 * content, builds the placeholder map and hands both to a DOCX-to-PDF converter, whose bytes are
 * saved as a temp file. Images referenced by cid: in the HTML are inlined as base64 data URIs
 * before import. Any exception in convert is logged and null is returned. Failures while inserting
 * the HTML are logged separately, and rendering continues with the template as it stands.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.Workaround;
import com.talrarex.PlusEFaktura.util.docxtopdf.DocxTemplateToPdfConverter;
import com.talrarex.PlusEFaktura.util.docxtopdf.DocxTemplateToPdfConverterImpl;
import com.talrarex.PlusEFaktura.util.docxtopdf.VariablesPreparator;
import com.talrarex.PlusEFaktura.util.docxtopdf.VariablesPreparatorImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.convert.in.xhtml.XHTMLImporter;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.jaxb.XPathBinderAssociationIsPartialException;
import org.docx4j.model.datastorage.migration.VariablePrepare;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.springframework.core.io.ClassPathResource;

public class EmailToPdfConverterImpl implements EmailToPdfConverter {
	public static Logger log = Logger.getLogger(EmailToPdfConverterImpl.class);

    /**
     * Classpath fallback used when the configured template path does not point to an existing
     * file.
     */
    private static final String DEFAULT_TEMPLATE_PATH = "com/example/mail-as-pdf.docx";
    private static final String HTML_CONTENT_TYPE = "text/html";
    private static final String IMAGE_CONTENT_TYPE_PREFIX = "image";
    private static final String JOINER = "; ";
    /**
     * Ends the current w:t text element, emits a Word line break and opens a new w:t, so a value
     * containing it must be placed inside a w:t.
     */
    private static final String NEW_LINE = "</w:t><w:br></w:br><w:t>";
    private static final String FILE_EXTENSION = "pdf";

    /**
     * Steps run in this order because fillContents mutates the loaded template before the mapping
     * and conversion use it. When the HTML body is inserted, the ${contents} paragraphs are
     * removed, so the plain-text CONTENTS value has no paragraph left to fill.
     */
    public File convert(Message message, AdditionalOptions additionalOptions) {
        try {
            WordprocessingMLPackage docxTemplate = getDocxTemplate(additionalOptions);
            Email email = buildEmail(message);
            fillContents(email, docxTemplate, additionalOptions);
            EmailToPdfMapping emailToPdfMapping = buildMappings(email);
            return convertTemplateToPdf(docxTemplate, emailToPdfMapping, additionalOptions);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * A template file found on disk goes through variable preparation. The classpath default is
     * loaded as it is.
     */
    private WordprocessingMLPackage getDocxTemplate(AdditionalOptions additionalOptions) throws Exception {
        String templatePath = additionalOptions.getMailAsPdfTemplatePath();
        File templateFile = new File(templatePath);
        if (templateFile.exists()) {
            return getTemplate(templateFile);
        } else {
            ClassPathResource classPathResource = new ClassPathResource(DEFAULT_TEMPLATE_PATH);
            try (InputStream inputStream = classPathResource.getInputStream()) {
                return WordprocessingMLPackage.load(inputStream);
            }
        }
    }

    private WordprocessingMLPackage getTemplate(File templateFile) throws Exception {
        WordprocessingMLPackage wordprocessingMLPackage = WordprocessingMLPackage.load(templateFile);
        prepareVariables(wordprocessingMLPackage.getMainDocumentPart());
        // docx4j's VariablePrepare merges adjacent runs, so a placeholder that Word split across
        // several runs becomes one contiguous string that XPath and substitution can match.
        VariablePrepare.prepare(wordprocessingMLPackage);
        return wordprocessingMLPackage;
    }

    private <T> void prepareVariables(JaxbXmlPartXPathAware<T> part) {
        VariablesPreparator variablesPreparator = new VariablesPreparatorImpl();
        variablesPreparator.prepare(part);
    }

    private Email buildEmail(Message message) throws MessagingException, IOException {
        EmailBuilder emailBuilder = new EmailBuilderImpl();
        return emailBuilder.build(message);
    }

    private void fillContents(Email email, WordprocessingMLPackage docxTemplate, AdditionalOptions additionalOptions) {
        setXhtmlContents(email, docxTemplate, additionalOptions);
    }

    /**
     * Each image part with a Content-ID has every "cid:<id>" occurrence in the HTML replaced by
     * its data URI. The HTML is then converted into docx4j nodes. Each paragraph containing
     * ${contents} is removed, and the converted nodes are inserted at its position in their
     * original order. A parent can be either a ContentAccessor or a plain List, and both are
     * handled the same way. Nothing changes when there is no HTML part, no matching paragraph, or
     * the import yields no nodes.
     */
    private void setXhtmlContents(Email email, WordprocessingMLPackage docxTemplate, AdditionalOptions additionalOptions) {
        try {
            EmailPart htmlPart = getHtmlPart(email);
            List<Object> contentsNodes = getContentsNodes(docxTemplate);
            if ((htmlPart != null) && CollectionUtils.isNotEmpty(contentsNodes)) {
                String html = extractHtmlFromPart(htmlPart, additionalOptions);
                List<EmailPart> imageParts = getImageParts(email);
                for (EmailPart imagePart : imageParts) {
                    // An image without a Content-ID has no cid: reference to replace.
                    if (StringUtils.isEmpty(imagePart.getContentId())) {
                        continue;
                    }
                    String inlineImage = buildInlineImage(imagePart, additionalOptions);
                    String cid = buildCid(imagePart);
                    html = StringUtils.replace(html, cid, inlineImage);
                }
                XHTMLImporter xHTMLImporter = new XHTMLImporterImpl(docxTemplate);
                List<Object> list = xHTMLImporter.convert(html, null);
                if (CollectionUtils.isNotEmpty(list)) {
                    for (Object contentsNode : contentsNodes) {
                        if (contentsNode instanceof P) {
                            P paragraph = (P) contentsNode;
                            Object parent = paragraph.getParent();
                            if (parent instanceof ContentAccessor) {
                                ContentAccessor contentAccessor = (ContentAccessor) parent;
                                // The paragraph's index is taken before removal. Each insertion
                                // then happens at index and index++ keeps the nodes in order: a
                                // paragraph at 3 replaced by nodes A and B leaves A at 3 and B at
                                // 4.
                                int index = contentAccessor.getContent().indexOf(contentsNode);
                                contentAccessor.getContent().remove(index);
                                for (Object object : list) {
                                    contentAccessor.getContent().add(index, object);
                                    index++;
                                }
                            } else if (parent instanceof List) {
                                List<Object> parentList = (List<Object>) parent;
                                int index = parentList.indexOf(paragraph);
                                parentList.remove(index);
                                for (Object object : list) {
                                    parentList.add(index, object);
                                    index++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
        }
    }

    /**
     * Returns the first non-attachment part whose base type is "text/html". EmailPartBuilderImpl
     * has already stripped parameters such as charset, so an exact match works.
     */
    private EmailPart getHtmlPart(Email email) {
        if (CollectionUtils.isNotEmpty(email.getParts())) {
            for (EmailPart part : email.getParts()) {
                if (!StringUtils.equalsIgnoreCase(part.getDisposition(), Part.ATTACHMENT) && StringUtils.equalsIgnoreCase(part.getContentType(), HTML_CONTENT_TYPE)) {
                    return part;
                }
            }
        }
        return null;
    }

    private List<Object> getContentsNodes(WordprocessingMLPackage docxTemplate) throws JAXBException, XPathBinderAssociationIsPartialException {
        String xpath = buildContentsNodesXpath();
        MainDocumentPart mainDocumentPart = docxTemplate.getMainDocumentPart();
        return mainDocumentPart.getJAXBNodesViaXPath(xpath, false);
    }

    /**
     * Produces //w:p[w:r[w:t[contains(text(),'${contents}')]]], which selects paragraphs where the
     * whole placeholder sits inside a single text element of a run.
     */
    private String buildContentsNodesXpath() {
        StringBuilder xpath = new StringBuilder();
        xpath.append("//w:p[w:r[w:t[contains(text(),'");
        xpath.append("${");
        xpath.append(EmailProperty.CONTENTS.getName());
        xpath.append("}')]]]");
        return xpath.toString();
    }

    private String extractHtmlFromPart(EmailPart part, AdditionalOptions additionalOptions) throws IOException {
        HtmlPartExtractor htmlPartExtractor = new HtmlPartExtractorImpl();
        return htmlPartExtractor.extract(part, additionalOptions);
    }

    /**
     * The prefix test is case-sensitive and relies on content types already being lower-cased.
     * Parts with disposition "attachment" are excluded, even when they are images.
     */
    private List<EmailPart> getImageParts(Email email) {
        List<EmailPart> imageParts = new ArrayList<EmailPart>();
        if (CollectionUtils.isNotEmpty(email.getParts())) {
            for (EmailPart part : email.getParts()) {
                if (!StringUtils.equalsIgnoreCase(part.getDisposition(), Part.ATTACHMENT) && StringUtils.startsWith(part.getContentType(), IMAGE_CONTENT_TYPE_PREFIX)) {
                    imageParts.add(part);
                }
            }
        }
        return imageParts;
    }

    /**
     * If the read throws ArrayIndexOutOfBoundsException, the folder workaround is applied and the
     * read is tried once more; a second failure propagates. Encoding without chunking keeps line
     * breaks out of the URI, giving "data:image/png;base64," followed by the encoded bytes.
     */
    private String buildInlineImage(EmailPart imagePart, AdditionalOptions additionalOptions) throws IOException {
        byte[] image = null;
        try {
            image = IOUtils.toByteArray(imagePart.getInputStream());
        } catch (ArrayIndexOutOfBoundsException exception) { // apply the IMAP folder workaround and read again
            Workaround.imapMessageNumberOutOfBounds(additionalOptions.getFolder());
            image = IOUtils.toByteArray(imagePart.getInputStream());
        }
        byte[] encodedBytes = Base64.encodeBase64(image, false);
        String encodedImage = new String(encodedBytes, Charset.forName("UTF-8"));
        StringBuilder inlineImage = new StringBuilder();
        inlineImage.append("data:");
        inlineImage.append(imagePart.getContentType());
        inlineImage.append(";base64,");
        inlineImage.append(encodedImage);
        return inlineImage.toString();
    }

    /**
     * The Content-ID was stored without angle brackets, so an id of "logo1" gives "cid:logo1",
     * matching src="cid:logo1" in the HTML.
     */
    private String buildCid(EmailPart imagePart) {
        StringBuilder cid = new StringBuilder();
        cid.append("cid:");
        cid.append(imagePart.getContentId());
        return cid.toString();
    }

    /**
     * Header texts and attachment names are XML-escaped because they are substituted into
     * document XML. Dates are inserted as already formatted. Attachments are joined twice, once
     * with "; " and once with line breaks.
     */
    private EmailToPdfMapping buildMappings(Email email) throws MessagingException, IOException {
        // StringUtils.join turns each EmailAttachment into text through its toString, and an empty
        // attachment list gives an empty string.
        EmailToPdfMapping emailToPdfMapping = new EmailToPdfMapping();
        emailToPdfMapping.addValue(EmailProperty.SUBJECT, formatValueForXml(email.getSubject()));
        emailToPdfMapping.addValue(EmailProperty.FROM, formatValueForXml(email.getFrom()));
        emailToPdfMapping.addValue(EmailProperty.TO, formatValueForXml(email.getTo()));
        emailToPdfMapping.addValue(EmailProperty.CC, formatValueForXml(email.getCc()));
        emailToPdfMapping.addValue(EmailProperty.BCC, formatValueForXml(email.getBcc()));
        emailToPdfMapping.addValue(EmailProperty.RECIPIENTS, formatValueForXml(email.getRecipients()));
        emailToPdfMapping.addValue(EmailProperty.SENT_DATE, email.getSentDate());
        emailToPdfMapping.addValue(EmailProperty.RECEIVED_DATE, email.getReceivedDate());
        emailToPdfMapping.addValue(EmailProperty.CONTENTS, formatContentsForXml(email.getContents()));
        emailToPdfMapping.addValue(EmailProperty.ATTACHMENTS, formatValueForXml(StringUtils.join(email.getAttachments(), JOINER)));
        emailToPdfMapping.addValue(EmailProperty.ATTACHMENTS_LIST, formatContentsForXml(StringUtils.join(email.getAttachments(), "\n")));
        return emailToPdfMapping;
    }

    /**
     * Escapes &, <, >, quotes and apostrophes so that a value such as "A & B <x@y>" cannot break
     * the document XML.
     */
    private String formatValueForXml(String value) {
        return StringEscapeUtils.escapeXml(value);
    }

    /**
     * Escaping must come first; otherwise the tags in NEW_LINE would themselves be escaped.
     * Carriage returns are removed before newlines are converted, so "a\r\nb" becomes
     * "a</w:t><w:br></w:br><w:t>b" and yields one break, not two.
     */
    private String formatContentsForXml(String contents) {
        String formattedContents = formatValueForXml(contents);
        formattedContents = StringUtils.replace(formattedContents, "\r", "");
        formattedContents = StringUtils.replace(formattedContents, "\n", NEW_LINE);
        return formattedContents;
    }

    /**
     * The PDF bytes from the chosen converter type are written to the configured temp directory
     * with a "pdf" extension, and the resulting file is returned to convert.
     */
    private File convertTemplateToPdf(WordprocessingMLPackage docxTemplate, EmailToPdfMapping emailToPdfMapping, AdditionalOptions additionalOptions) throws IOException {
        byte[] bytes = convertTemplateToPdf(docxTemplate, emailToPdfMapping, additionalOptions.getMailAsPdfDocxToPdfConverterType());
        return PlusEFakturaTools.saveBytesToFile(additionalOptions.getDirPathForTempFile(), FILE_EXTENSION, bytes);
    }

    private byte[] convertTemplateToPdf(WordprocessingMLPackage docxTemplate, EmailToPdfMapping emailToPdfMapping, String docxToPdfConverterType) {
        DocxTemplateToPdfConverter docxTemplateToPdfConverter = new DocxTemplateToPdfConverterImpl();
        return docxTemplateToPdfConverter.convert(docxTemplate, emailToPdfMapping, docxToPdfConverterType);
    }

}
