/*
 * Pairs an attachment's name with its display size, already formatted.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

/**
 * An attachment as the mail-as-PDF template lists it: decoded name and display size.
 */
public class EmailAttachment {

    private String name;
    /**
     * Text such as "12 KB"; the tests expect digits followed by KB.
     */
    private String size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // For example "fv1.pdf (12 KB)"; a null field is printed as "null".
        return name + " (" + size + ")";
    }
}
