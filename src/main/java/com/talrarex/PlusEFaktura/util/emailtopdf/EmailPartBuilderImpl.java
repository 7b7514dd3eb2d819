package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class EmailPartBuilderImpl implements EmailPartBuilder {

    private static final String CONTENT_ID_HEADER_NAME = "Content-ID";

    @Override
    public EmailPart build(Part part) throws MessagingException, IOException {
        EmailPart emailPart = new EmailPart();
        emailPart.setContentId(buildContentId(part));
        emailPart.setContentType(buildContentType(part));
        emailPart.setDisposition(part.getDisposition());
        // The stream is opened here but consumed later, when the converter embeds the part.
        emailPart.setInputStream(part.getInputStream());
        return emailPart;
    }

    /**
     * Only the first Content-ID header is used, so "<abc>" becomes "abc". A value without angle
     * brackets becomes null.
     */
    private String buildContentId(Part part) throws MessagingException {
        String[] headers = part.getHeader(CONTENT_ID_HEADER_NAME);
        if (ArrayUtils.isNotEmpty(headers)) {
            return StringUtils.substringBetween(headers[0], "<", ">");
        } else {
            return "";
        }
    }

    /**
     * Parameters are dropped, so "text/html; charset=UTF-8" gives "text/html", the form the
     * converter compares against. The type is lower-cased for the case-sensitive "image" prefix
     * that the converter looks images up by: IMAP reports "IMAGE/PNG".
     */
    private String buildContentType(Part part) throws MessagingException {
        ContentType contentType = new ContentType(part.getContentType());
        return contentType.getBaseType().toLowerCase();
    }

}
