/*
 * Each constant carries the key of a template placeholder: CONTENTS maps to "contents", which the
 * template writes as ${contents}.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

public enum EmailProperty {

    ATTACHMENTS("attachments"),
    ATTACHMENTS_LIST("attachmentsList"),
    BCC("bcc"),
    CC("cc"),
    CONTENTS("contents"),
    FROM("from"),
    RECEIVED_DATE("receivedDate"),
    RECIPIENTS("recipients"),
    SENT_DATE("sentDate"),
    SUBJECT("subject"),
    TO("to");

    private String name;

    private EmailProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
