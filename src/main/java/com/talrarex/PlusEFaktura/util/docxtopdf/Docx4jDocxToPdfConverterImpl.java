/*
 * Turns a filled WordprocessingMLPackage into bytes in memory using docx4j. It attaches a font
 * mapper, builds FO settings bound to the package, and renders through the XSL-FO route into a
 * byte array. Any failure is logged and reported as null rather than thrown.
 */
package com.talrarex.PlusEFaktura.util.docxtopdf;

import java.io.ByteArrayOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.docx4j.Docx4J;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * <b>Docx4jDocxToPdfConverterImpl</b> intended to work with <a href="http://plutext.github.io/docx4j/">Docx4j library</a> to perform DOCX to PDF conversion.
 *
 */
public class Docx4jDocxToPdfConverterImpl implements DocxToPdfConverter {

    public static Logger log = Logger.getLogger(Docx4jDocxToPdfConverterImpl.class);

    @Override
    public byte[] convert(WordprocessingMLPackage template) {
        ByteArrayOutputStream outputStream = null;
        try {
            Mapper fontMapper = new BestMatchingMapper();
            // The mapper must be set on the package before rendering, because the FO output
            // resolves the document's fonts through it.
            template.setFontMapper(fontMapper);

            FOSettings settings = buildConversionSettings(template);

            outputStream = new ByteArrayOutputStream();
            Docx4J.toFO(settings, outputStream, Docx4J.FLAG_EXPORT_PREFER_XSL);

            return outputStream.toByteArray();
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            // Callers receive null instead of an exception, so a null result is the only sign that
            // the conversion failed.
            return null;
        } finally {
            // closeQuietly accepts the still-null stream when an exception occurs before it is created.
            IOUtils.closeQuietly(outputStream);
        }
    }

    private FOSettings buildConversionSettings(WordprocessingMLPackage template) {
        FOSettings settings = Docx4J.createFOSettings();
        settings.setWmlPackage(template);
        return settings;
    }
}
