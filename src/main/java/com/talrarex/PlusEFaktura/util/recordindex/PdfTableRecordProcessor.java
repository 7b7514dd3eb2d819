/*
 * Reduces a record's lines to one string, as a named action directs.
 */
package com.talrarex.PlusEFaktura.util.recordindex;

public interface PdfTableRecordProcessor {

    String process(PdfTableRecord record, String recordFormatAction);

}
