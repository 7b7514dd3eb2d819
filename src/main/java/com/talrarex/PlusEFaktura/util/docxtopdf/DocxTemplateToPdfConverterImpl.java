/*
 * Fills a DOCX template from a key-to-value map and hands the filled package to a DOCX-to-PDF
 * converter chosen by a type string. Filling runs variable replacement on the main document part
 * and, for every section, on each header and footer the section defines; those header and footer
 * parts are prepared first so their placeholders can be matched. The two built-in converter types
 * are created directly, and any other string is loaded by reflection as a class name, with the
 * docx4j converter as the fallback. The template is changed in place, and every failure ends as a
 * logged null result.
 */
package com.talrarex.PlusEFaktura.util.docxtopdf;

import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.docx4j.model.structure.HeaderFooterPolicy;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;

/**
 * <b>DocxTemplateToPdfConverterImpl</b> intended to fill the template with data and build PDF file from it.
 *
 */
public class DocxTemplateToPdfConverterImpl implements DocxTemplateToPdfConverter {

    public static Logger log = Logger.getLogger(DocxTemplateToPdfConverter.class);

    @Override
    public byte[] convert(WordprocessingMLPackage template, HashMap<String, String> mapping, String docxToPdfConverterType) {
        try {
            // Filling must come first because conversion renders whatever the package holds at
            // that moment; the caller's package keeps the replaced values afterwards.
            fillTemplate(template, mapping);
            return convert(template, docxToPdfConverterType);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            return null;
        }
    }

    private void fillTemplate(WordprocessingMLPackage template, HashMap<String, String> mapping) throws Exception {
        MainDocumentPart mainDocumentPart = template.getMainDocumentPart();
        // The main part goes straight to replacement; only the header and footer parts below pass
        // through prepareVariables first.
        replaceVariables(mapping, mainDocumentPart);

        List<SectionWrapper> sectionWrappers = template.getDocumentModel().getSections();
        if (CollectionUtils.isNotEmpty(sectionWrappers)) {
            for (SectionWrapper sectionWrapper : sectionWrappers) {
                HeaderFooterPolicy headerFooterPolicy = sectionWrapper.getHeaderFooterPolicy();
                if (headerFooterPolicy != null) {
                    HeaderPart defaultHeader = headerFooterPolicy.getDefaultHeader();
                    FooterPart defaultFooter = headerFooterPolicy.getDefaultFooter();

                    HeaderPart evenHeader = headerFooterPolicy.getEvenHeader();
                    FooterPart evenFooter = headerFooterPolicy.getEvenFooter();

                    HeaderPart firstHeader = headerFooterPolicy.getFirstHeader();
                    FooterPart firstFooter = headerFooterPolicy.getFirstFooter();

                    // Each of the six parts is prepared before replacement so that placeholders
                    // split by proofing or bookmark markup, or across separate runs, are whole
                    // when variableReplace looks for them; a null part means the section does not
                    // define that variant.
                    if (defaultHeader != null) {
                        prepareVariables(defaultHeader);
                        replaceVariables(mapping, defaultHeader);
                    }
                    if (defaultFooter != null) {
                        prepareVariables(defaultFooter);
                        replaceVariables(mapping, defaultFooter);
                    }

                    if (evenHeader != null) {
                        prepareVariables(evenHeader);
                        replaceVariables(mapping, evenHeader);
                    }
                    if (evenFooter != null) {
                        prepareVariables(evenFooter);
                        replaceVariables(mapping, evenFooter);
                    }

                    if (firstHeader != null) {
                        prepareVariables(firstHeader);
                        replaceVariables(mapping, firstHeader);
                    }
                    if (firstFooter != null) {
                        prepareVariables(firstFooter);
                        replaceVariables(mapping, firstFooter);
                    }
                }
            }
        }
    }

    private <T> void replaceVariables(HashMap<String, String> mappings, JaxbXmlPart<T> part) throws JAXBException, Docx4JException {
        part.variableReplace(mappings);
    }

    private <T> void prepareVariables(JaxbXmlPartXPathAware<T> part) {
        VariablesPreparator variablesPreparator = new VariablesPreparatorImpl();
        variablesPreparator.prepare(part);
    }

    public byte[] convert(WordprocessingMLPackage template, String docxToPdfConverterType) {
        try {
            DocxToPdfConverter docxToPdfConverter = getDocxToPdfConverter(docxToPdfConverterType);
            return docxToPdfConverter.convert(template);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            return null;
        }
    }

    private DocxToPdfConverter getDocxToPdfConverter(String docxToPdfConverterType) {
        DocxToPdfConverterType type = DocxToPdfConverterType.getByName(docxToPdfConverterType);
        // getByName never returns null, so the switch always has a value: blank input gives
        // DOCX4J, an exact "Docx4J" or "Office" gives those types, and every other string,
        // including "Custom", reaches the default branch.
        switch (type) {
            case DOCX4J:
                return new Docx4jDocxToPdfConverterImpl();
            case OFFICE:
                return new OfficeDocxToPdfConverterImpl();
            default:
                return getCustomDocxToPdfConverter(docxToPdfConverterType);
        }
    }

    private DocxToPdfConverter getCustomDocxToPdfConverter(String docxToPdfConverterType) {
        try {
            // The string is taken as a fully qualified class name with a public no-argument
            // constructor, so "x.MyConverter" is loaded and instantiated. A lowercase "docx4j",
            // the string "Custom", or a class that is not a DocxToPdfConverter fails here and
            // falls back to the docx4j converter.
            return (DocxToPdfConverter) Class.forName(docxToPdfConverterType).getConstructor().newInstance();
        } catch (Exception exception) {
            return new Docx4jDocxToPdfConverterImpl();
        }
    }
}
