/*
 * Builds a display-ready EmailAttachment: the raw name is passed through
 * PlusEFakturaTools.decodeText, and the byte count becomes a human-readable size string.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

import org.apache.commons.io.FileUtils;

public class EmailAttachmentBuilderImpl implements EmailAttachmentBuilder {

    @Override
    public EmailAttachment build(String name, int size) {
        EmailAttachment emailAttachment = new EmailAttachment();
        emailAttachment.setName(buildFormattedName(name));
        emailAttachment.setSize(buildFormattedSize(size));
        return emailAttachment;
    }

    private String buildFormattedName(String name) {
        return PlusEFakturaTools.decodeText(name);
    }

    private String buildFormattedSize(int size) {
        // Commons IO rounds down to whole units, so 1500 bytes shows as "1 KB".
        return FileUtils.byteCountToDisplaySize(size);
    }

}
