package com.talrarex.PlusEFaktura.util.docxtopdf;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.OfficeManager;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * <b>OfficeDocxToPdfConverterImpl</b> intended to work with external office manager to perform DOCX to PDF conversion.
 * In case when office manager cannot be used, <a href='https://www.libreoffice.org/discover/write/'>Libre Office</a> or <a href='https://www.openoffice.org/product/writer.html/'>Open Office</a> should be installed on the working machine to perform conversion.
 *
 */
public class OfficeDocxToPdfConverterImpl implements DocxToPdfConverter {

    public static Logger log = Logger.getLogger(OfficeDocxToPdfConverterImpl.class);

    private static final String TEMP_FILE_PREFIX = "temp";
    private static final String INPUT_TEMP_FILE_POSTFIX = ".docx";
    private static final String OUTPUT_TEMP_FILE_POSTFIX = ".pdf";

    @Override
    public byte[] convert(WordprocessingMLPackage docx) {
        OfficeManager officeManager = OfficeManagerHolder.getInstance().getOfficeManager();
        if (officeManager == null) {
            return null;
        }

        File inputTempFile = null;
        File outputTempFile = null;
        // The package is saved to a temporary .docx. The office converter writes a temporary .pdf,
        // whose bytes are then read back.
        try {
            // The manager is started on demand here and stopped in finally, so every call starts
            // and stops it once; a start that fails gives null like any other failure.
            if (!officeManager.isRunning()) {
                officeManager.start();
            }

            inputTempFile = createInputTempFile(docx);
            // The output file already exists when conversion writes to it.
            outputTempFile = createOutputTempFile();

            OfficeDocumentConverter converter = new OfficeDocumentConverter(officeManager);
            converter.convert(inputTempFile, outputTempFile);

            return FileUtils.readFileToByteArray(outputTempFile);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            return null;
        } finally {
            // Both temporary files are removed even on failure. deleteQuietly ignores a file that
            // is still null.
            deleteTempFile(inputTempFile);
            deleteTempFile(outputTempFile);

            // The manager is stopped whether conversion succeeded or not.
            if (officeManager.isRunning()) {
                officeManager.stop();
            }
        }
    }

    private File createInputTempFile(WordprocessingMLPackage docx) throws IOException, Docx4JException {
        File inputTempFile = createTempFile(INPUT_TEMP_FILE_POSTFIX);

        docx.save(inputTempFile);

        return inputTempFile;
    }

    private File createOutputTempFile() throws IOException {
        return createTempFile(OUTPUT_TEMP_FILE_POSTFIX);
    }

    private File createTempFile(String postfix) throws IOException {
        return File.createTempFile(TEMP_FILE_PREFIX, postfix);
    }

    private void deleteTempFile(File tempFile) {
        FileUtils.deleteQuietly(tempFile);
    }
}
