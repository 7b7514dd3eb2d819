/*
 * Contract for reading an HTML body part into a string, using the given options.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;

import java.io.IOException;

public interface HtmlPartExtractor {

    String extract(EmailPart part, AdditionalOptions additionalOptions) throws IOException;

}
