/*
 * Contract for reading a javax.mail Message into the Email value that the PDF rendering uses.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

public interface EmailBuilder {

    Email build(Message message) throws MessagingException, IOException;

}
