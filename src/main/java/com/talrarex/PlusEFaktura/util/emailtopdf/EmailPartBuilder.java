/*
 * Contract for wrapping one MIME part as an EmailPart that the converter can inspect and read.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

public interface EmailPartBuilder {

    EmailPart build(Part part) throws MessagingException, IOException;

}
