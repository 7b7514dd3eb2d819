package com.talrarex.PlusEFaktura.util.docxtopdf;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * <b>DocxToPdfConverter</b> interface provides a contract to perform DOCX to PDF file conversion
 *
 */
public interface DocxToPdfConverter {

    /**
     * Shown implementations return null rather than throw when conversion fails.
     */
    public byte[] convert(WordprocessingMLPackage docx);
}
