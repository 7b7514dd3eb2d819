/*
 * Reads a javax.mail Message into an Email value: header fields and dates as display strings, the
 * body text, attachment summaries and a wrapper for every MIME part. The message is decomposed
 * into parts once, and that one list feeds both attachment detection and the part wrappers, so
 * both describe the same parts. A missing subject, address list, date or body becomes an empty
 * string rather than null, so later string handling never sees null for these fields.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EmailBuilderImpl implements EmailBuilder {
	public static Logger log = Logger.getLogger(EmailBuilderImpl.class);

    private static final String JOINER = "; ";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * The parts are computed before any field is set because two of the builders below share them;
     * the header setters depend only on the message itself.
     */
    public Email build(Message message) throws MessagingException, IOException {
        List<Part> parts = PlusEFakturaTools.decomposePart(message);
        Email email = new Email();
        email.setSubject(buildSubject(message));
        email.setFrom(buildAddresses(message.getFrom()));
        email.setTo(buildAddresses(message.getRecipients(Message.RecipientType.TO)));
        email.setCc(buildAddresses(message.getRecipients(Message.RecipientType.CC)));
        email.setBcc(buildAddresses(message.getRecipients(Message.RecipientType.BCC)));
        // getAllRecipients combines the recipient types, so an address listed here also appears in
        // its own To, Cc or Bcc field.
        email.setRecipients(buildAddresses(message.getAllRecipients()));
        email.setSentDate(formatDate(message.getSentDate()));
        email.setReceivedDate(formatDate(message.getReceivedDate()));
        email.setContents(buildContent(message));
        email.setAttachments(buildAttachments(parts));
        email.setParts(buildEmailParts(parts));
        return email;
    }

    private String buildSubject(Message message) throws MessagingException {
        String subject = message.getSubject();
        if (StringUtils.isNotEmpty(subject)) {
            return subject;
        } else {
            return "";
        }
    }

    /**
     * Each address is decoded and joined with "; ", so two addresses give "a; b"; a null or empty
     * array gives an empty string.
     */
    private String buildAddresses(Address[] addresses) {
        List<String> stringAddresses = new ArrayList<String>();
        if (ArrayUtils.isNotEmpty(addresses)) {
            for (Address address : addresses) {
                stringAddresses.add(buildAddress(address));
            }
        }
        return StringUtils.join(stringAddresses, JOINER);
    }

    private String buildAddress(Address address) {
        return PlusEFakturaTools.decodeText(address.toString());
    }

    /**
     * A new SimpleDateFormat is created per call because the class keeps mutable state and is not
     * thread-safe. Output has minute precision in the JVM default time zone, and seconds are
     * dropped.
     */
    private String formatDate(Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            return dateFormat.format(date);
        } else {
            return "";
        }
    }

    private String buildContent(Message message) {
        return StringUtils.defaultString(PlusEFakturaTools.getMessageContent(message));
    }

    /**
     * Only parts that pass isAttachmentPart are summarised. The file name found here is passed on
     * to the attachment builder, which decodes it for display.
     */
    private List<EmailAttachment> buildAttachments(List<Part> parts) throws IOException, MessagingException {
        List<EmailAttachment> emailAttachments = new ArrayList<EmailAttachment>();
        if (CollectionUtils.isNotEmpty(parts)) {
            for (Part part : parts) {
                String disposition = part.getDisposition();
                String fileName = PlusEFakturaTools.getPartFileName(part);
                if (isAttachmentPart(disposition, fileName)) {
                    emailAttachments.add(buildAttachment(fileName, part.getSize()));
                }
            }
        }
        return emailAttachments;
    }

    /**
     * A part counts as an attachment if its disposition is "attachment" in any case, or if it has
     * no disposition but a non-blank file name. For example, (null, "a.pdf") is true, ("INLINE",
     * "a.png") is false and (null, " ") is false.
     */
    public static boolean isAttachmentPart(String disposition, String fileName) {
        if (StringUtils.equalsIgnoreCase(disposition, Part.ATTACHMENT) || (disposition == null && StringUtils.isNotBlank(fileName))) {
            return true;
        } else {
            return false;
        }
    }

    private EmailAttachment buildAttachment(String fileName, int size) {
        EmailAttachmentBuilder emailAttachmentBuilder = new EmailAttachmentBuilderImpl();
        return emailAttachmentBuilder.build(fileName, size);
    }

    /**
     * Every part is wrapped, including attachments, so the converter filters by disposition and
     * content type itself.
     */
    private List<EmailPart> buildEmailParts(List<Part> parts) throws IOException, MessagingException {
        List<EmailPart> emailParts = new ArrayList<EmailPart>();
        if (CollectionUtils.isNotEmpty(parts)) {
            for (Part part : parts) {
                emailParts.add(buildEmailPart(part));
            }
        }
        return emailParts;
    }

    private EmailPart buildEmailPart(Part part) throws MessagingException, IOException {
        EmailPartBuilder emailPartBuilder = new EmailPartBuilderImpl();
        return emailPartBuilder.build(part);
    }

}
