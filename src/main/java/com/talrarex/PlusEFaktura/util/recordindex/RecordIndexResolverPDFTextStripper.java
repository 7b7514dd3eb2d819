/*
 * Collects one value per table record from a PDF. getRecordIndexValues runs the PDFBox text
 * stripper over every page, and PDFBox calls endPage once per page with the characters sorted by
 * position. Settings read from the tag give the phrases that open and close records, the
 * horizontal band of the column, and the action the record processor uses to reduce each record.
 * Values go into one storage list in page order, and once the table-end phrase is seen, later
 * pages add nothing.
 */
package com.talrarex.PlusEFaktura.util.recordindex;

import com.talrarex.PlusEFaktura.util.TagElement;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

public class RecordIndexResolverPDFTextStripper extends PDFTextStripper {

    private String startPhrase;
    private String stopPhrase;
    private float xStart;
    private float xStop;
    private String tableEnd;
    private String recordFormatAction;

    private PdfTableRecordProcessor recordProcessor;
    private List<String> storage;
    private boolean tableEnded;
    /**
     * Storage starts empty and is never cleared, so a second getRecordIndexValues call on the same
     * instance appends to the first call's values.
     */
    public RecordIndexResolverPDFTextStripper(TagElement oneTag) throws IOException {

        startPhrase = oneTag.getValue();
        stopPhrase = oneTag.getLastvalue();
        xStart = oneTag.getXStartPos();
        xStop = oneTag.getXStopPos();
        tableEnd = oneTag.getTableEnd();
        recordFormatAction = oneTag.getRecordFormatAction();
        recordProcessor = new PdfTableRecordProcessorImpl();
        storage = new ArrayList<String>();
        tableEnded = false;
    }

    private void populateCharactersPositions(PDDocument pdDoc) throws IOException {
        resetEngine();
        // Sorting by position lets a rising Y in endPage mark each new line.
        setSortByPosition(true);
        document = pdDoc;
        output = new StringWriter();
        processPages(document.getDocumentCatalog().getAllPages());
    }

    // Gathers the text lying between xStart and xStop into records, from the start phrase up to the stop phrase or the table end
    @SuppressWarnings("unchecked")
    @Override
    protected void endPage(PDPage page) throws IOException {

        if (!tableEnded) {
            StringBuilder currentLineText = new StringBuilder();
            StringBuilder currentLineTextBetween = new StringBuilder();
            boolean canStoreText = false;
            float currentY = 0;
            PdfTableRecord record = new PdfTableRecord();

            for (List<TextPosition> thisArticle : (List<List<TextPosition>>) getCharactersByArticle()) {

                for (TextPosition textPosition : thisArticle) {
                    String thisChar = textPosition.getCharacter();
                    float thisX = textPosition.getX();
                    float thisY = textPosition.getY();

                    // A larger Y starts a new line. The finished line's column text is stored only
                    // while a record is open, so the start-phrase line is included and the
                    // stop-phrase line is not.
                    if (thisY > currentY) {
                        currentY = thisY;
                        currentLineText = new StringBuilder();

                        if (canStoreText) {
                            collectLine(currentLineTextBetween, record);
                        }
                        currentLineTextBetween = new StringBuilder();
                    }

                    currentLineText.append(thisChar);

                    // The phrases are tested against the line so far after every character.
                    // Finding the start phrase closes any pending record, so each occurrence
                    // begins a new one.
                    if (currentLineText.indexOf(startPhrase) !=-1) {
                        canStoreText = true;
                        collectRecord(record);
                    }

                    if (canStoreText && currentLineText.indexOf(stopPhrase) !=-1) {
                        collectRecord(record);
                        canStoreText = false;
                    }

                    if (canStoreText && currentLineText.indexOf(tableEnd) !=-1) {
                        collectRecord(record);
                        canStoreText = false;
                        tableEnded = true;
                    }

                    // The bounds are exclusive: a character at exactly xStart or xStop is left
                    // out.
                    if (thisX > xStart && thisX < xStop) {
                        currentLineTextBetween.append(thisChar);
                    }
                }

                // The column text is flushed at the end of each article, since the next article
                // may not raise Y, and the buffer starts again empty for the next article.
                if (canStoreText) {
                    collectLine(currentLineTextBetween, record);
                }
                currentLineTextBetween = new StringBuilder();

            }

            // canStoreText is local, so a record still open at page end is closed here, and the
            // next page stores nothing until its start phrase appears.
            if (canStoreText) {
                collectRecord(record);
            }
        }
    }

    private void collectLine(StringBuilder currentLineTextBetween, PdfTableRecord record) {
        String line = currentLineTextBetween.toString().trim();
        
        if (line.length() > 0) {
            record.addLine(line);
        }
    }

    /**
     * Empty records are skipped, so repeated closes are harmless. E.g. lines "100,00" and "50,00"
     * with "Add lines" store "150.0".
     */
    private void collectRecord(PdfTableRecord record) {
        if (record.hasLines()) {
            String value = recordProcessor.process(record, recordFormatAction);
            storage.add(value);
            record.reset();
        }
    }

    public List<String> getRecordIndexValues(PDDocument pdDoc) throws IOException {
        populateCharactersPositions(pdDoc);
        return storage;
    }

}
