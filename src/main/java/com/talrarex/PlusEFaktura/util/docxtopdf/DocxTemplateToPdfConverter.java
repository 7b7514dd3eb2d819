package com.talrarex.PlusEFaktura.util.docxtopdf;

import java.util.HashMap;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * <b>DocxTemplateToPdfConverter</b> interface provides a contract to build PDF file from DOCX template
 *
 */
public interface DocxTemplateToPdfConverter {

    /**
     * Fills the template from mapping, then converts it with the converter named by
     * docxToPdfConverterType. Returns the result bytes, or null on failure.
     */
    public byte[] convert(WordprocessingMLPackage templateDocx, HashMap<String, String> mapping, String docxToPdfConverterType);
}
