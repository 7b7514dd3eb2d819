/*
 * Plain bean that the mail-as-PDF conversion fills and the DOCX template reads through
 * placeholders such as ${subject}, ${from} and ${contents}. Every header and date is already a
 * display string, so no formatting happens here.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.util.List;

/**
 * A mail message as the mail-as-PDF template shows it: header texts, formatted dates, plain text
 * contents, attachments and all leaf parts.
 */
public class Email {

    private String subject;
    private String from;
    private String to;
    /**
     * Appears as the DW line in the generated PDF, as the tests check.
     */
    private String cc;
    private String bcc;
    private String recipients;
    /**
     * Already formatted text; the tests look for a yyyy-MM-dd date in the PDF.
     */
    private String sentDate;
    private String receivedDate;
    /**
     * Plain text that fills ${contents}; for an HTML mail the tests expect the text without its
     * markup.
     */
    private String contents;
    /**
     * Listed in the PDF in the EmailAttachment.toString form, name followed by size in brackets.
     */
    private List<EmailAttachment> attachments;
    /**
     * Every leaf part, inline images included; the tests expect only the image whose Content-ID
     * the HTML cites to be shown.
     */
    private List<EmailPart> parts;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getSentDate() {
        return sentDate;
    }

    public void setSentDate(String sentDate) {
        this.sentDate = sentDate;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(String receivedDate) {
        this.receivedDate = receivedDate;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public List<EmailAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<EmailAttachment> attachments) {
        this.attachments = attachments;
    }

    public List<EmailPart> getParts() {
        return parts;
    }

    public void setParts(List<EmailPart> parts) {
        this.parts = parts;
    }
}
