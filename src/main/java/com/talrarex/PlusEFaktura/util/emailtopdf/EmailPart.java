/*
 * Carries one leaf MIME part's identifying headers together with a stream of its content.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.InputStream;

/**
 * A leaf part of a mail message: its Content-ID, base content type, disposition and content.
 */
public class EmailPart {

    /**
     * Compared with cid: references in HTML; the tests expect a part without one not to appear in
     * the PDF.
     */
    private String contentId;
    /**
     * Only the base type, for example image/png, without parameters.
     */
    private String contentType;
    private String disposition;
    /**
     * The setter stores the stream itself, and reading it consumes it, so each part's content can
     * normally be read only once.
     */
    private InputStream inputStream;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDisposition() {
        return disposition;
    }

    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
