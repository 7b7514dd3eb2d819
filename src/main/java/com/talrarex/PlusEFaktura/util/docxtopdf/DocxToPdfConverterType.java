/*
 * Names the DOCX-to-PDF converter kinds and maps a configuration string to one of them.
 */
package com.talrarex.PlusEFaktura.util.docxtopdf;

import org.apache.commons.lang3.StringUtils;

/**
 * <b>DocxToPdfConverterType</b> provides typified set of converters to build PDF file from DOCX file.
 *
 */
public enum DocxToPdfConverterType {
    DOCX4J("Docx4J"), OFFICE("Office"), CUSTOM("Custom");

    private String name;

    private DocxToPdfConverterType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching is exact and case-sensitive: null or blank yields DOCX4J, and an unmatched name
     * such as "office" yields CUSTOM, never null.
     */
    public static DocxToPdfConverterType getByName(String name) {
        if (StringUtils.isBlank(name)) {
            return DOCX4J;
        }

        for (DocxToPdfConverterType docxToPdfConverterType : values()) {
            if (StringUtils.equals(docxToPdfConverterType.getName(), name)) {
                return docxToPdfConverterType;
            }
        }

        return CUSTOM;
    }
}
