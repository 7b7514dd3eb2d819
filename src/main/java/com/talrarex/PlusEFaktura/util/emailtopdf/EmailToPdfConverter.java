/*
 * Contract for rendering a mail message into a PDF file, driven by the given options.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;

import java.io.File;

import javax.mail.Message;

public interface EmailToPdfConverter {

    File convert(Message message, AdditionalOptions additionalOptions);

}
