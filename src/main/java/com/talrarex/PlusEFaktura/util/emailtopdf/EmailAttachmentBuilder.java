/*
 * Contract for turning an attachment's raw name and byte size into a display EmailAttachment.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

public interface EmailAttachmentBuilder {

    EmailAttachment build(String name, int size);

}
