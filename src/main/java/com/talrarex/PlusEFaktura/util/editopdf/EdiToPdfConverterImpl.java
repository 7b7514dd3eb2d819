/*
 * Fills a DOCX template with data parsed from an EDI stream and renders the result as a PDF. Both
 * convert methods follow the same sequence on one template object. They load and prepare the
 * template, then parse the EDI input into Segments. Next they expand table rows for each
 * "${table:...}" placeholder, which changes the template in place. They then map every
 * "${value:...}" placeholder to its EDI value and pass the template and that map to a DOCX-to-PDF
 * converter. Any exception along the way is logged and the caller gets null.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.docxtopdf.DocxTemplateToPdfConverter;
import com.talrarex.PlusEFaktura.util.docxtopdf.DocxTemplateToPdfConverterImpl;
import com.talrarex.PlusEFaktura.util.docxtopdf.VariablesPreparator;
import com.talrarex.PlusEFaktura.util.docxtopdf.VariablesPreparatorImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.jaxb.Context;
import org.docx4j.jaxb.XPathBinderAssociationIsPartialException;
import org.docx4j.model.datastorage.migration.VariablePrepare;
import org.docx4j.model.structure.HeaderFooterPolicy;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Br;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

public class EdiToPdfConverterImpl implements EdiToPdfConverter {
    
    /**
     * Both convert methods use this logger to record any exception before they return null.
     */
    public static Logger log = Logger.getLogger(EdiToPdfConverterImpl.class);

    /**
     * Shared docx4j factory that creates every new paragraph, run, text, break, row and cell built
     * in this class.
     */
    private static final ObjectFactory OBJECT_FACTORY = Context.getWmlObjectFactory();

    /**
     * Selects every w:tbl, nested tables included, in the main part as well as in headers and
     * footers.
     */
    private static final String TABLE_XPATH =
            "//w:tbl"; 

    /**
     * Matches a table placeholder. It is "${table:", then one of header, details or summary, then
     * a name and any number of parenthesised groups holding a word or "*". After that come a colon
     * and digits, optional ":name(args)" suffixes, and "}". For example
     * "${table:details:ABC(x):3}" matches, but "${table:other:ABC:3}" does not.
     */
    private static final String TABLE_TEXT_REGEX =
            "[$][{]table:"
                + "(header|details|summary):"
                + "\\w+"
                + "([(](\\w*|[*])[)])*"
                + ":\\d+"
                + "(:\\w+[(].*?[)])*"
                + "[}]";

    /**
     * buildCoordinates strips these delimiters, so the key built from a placeholder and stored in
     * the value mappings is its text without "${" and "}".
     */
    private static final String TEXT_PREFIX = "${";

    private static final String TEXT_POSTFIX = "}";

    /**
     * Selects runs whose w:t text contains both "${value:" and "}". This only narrows the search;
     * the exact syntax is checked afterwards with VALUE_TEXT_REGEX.
     */
    private static final String VALUE_NODE_XPATH =
            "//w:r[w:t[contains(text(),'" + TEXT_PREFIX + "value:"
                    + "') and contains(text(),'" + TEXT_POSTFIX + "')" + "]]"; 

    /**
     * Same shape as TABLE_TEXT_REGEX but with "value:" and an optional second ":digits" group.
     * Both "${value:header:ABC:2}" and "${value:header:ABC:2:1}" match.
     */
    private static final String VALUE_TEXT_REGEX =
            "[$][{]value:"
                + "(header|details|summary):"
                + "\\w+"
                + "([(](\\w*|[*])[)])*"
                + ":\\d+"
                + "(:\\d+)?"
                + "(:\\w+[(].*?[)])*"
                + "[}]";

    /**
     * Extension of the temporary file written by the File-returning convert.
     */
    private static final String FILE_EXTENSION = "pdf";


    /**
     * Writes the PDF to a temporary file in the directory given by additionalOptions. Any
     * exception is logged and gives null instead, including a null additionalOptions, an
     * unsupported EDI type or a template path with no file behind it.
     */
    @Override
    public File convert(
            InputStream inputStream,
            EdiToPdf ediToPdf,
            AdditionalOptions additionalOptions) {
        try {
            WordprocessingMLPackage template = getDocxTemplate(ediToPdf);
            Segments segments = parseEdiToSegments(inputStream, ediToPdf);
            // Tables are expanded before the value search, so the search runs on the already
            // modified template. Value placeholders carried as plain text into generated rows are
            // still present there.
            fillTables(segments, template);
            HashMap<String, String> mappings = buildValueMappings(segments, template);
            return convertTemplateToPdf(ediToPdf, template, mappings, additionalOptions);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
        }

        return null;
    }


    /**
     * Same pipeline as the File variant, but it returns the PDF bytes in memory. Failures are
     * logged and give null.
     */
    @Override
    public byte[] convert(
            InputStream inputStream,
            EdiToPdf ediToPdf) {
        try {
            WordprocessingMLPackage template = getDocxTemplate(ediToPdf);
            Segments segments = parseEdiToSegments(inputStream, ediToPdf);
            fillTables(segments, template);
            HashMap<String, String> mappings = buildValueMappings(segments, template);
            return convertTemplateToPdf(ediToPdf, template, mappings);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
        }

        return null;
    }


    /**
     * Returns null when no file exists at the template path. The next step then throws on the null
     * template, and convert logs that and returns null.
     */
    private WordprocessingMLPackage getDocxTemplate(EdiToPdf ediToPdf) throws Exception  {
        String templatePath = ediToPdf.getTemplatePath();
        File templateFile = new File(templatePath);

        if (templateFile.exists()) {
            return getTemplate(templateFile);
        }
        return null;
    }

    /**
     * The template must be prepared before any XPath search. docx4j's VariablePrepare.prepare
     * joins adjacent runs with the same formatting, so a placeholder typed across several runs can
     * appear in one w:t text for the regexes. Here only the main part goes through the preparator;
     * header and footer parts are prepared as they are searched.
     */
    private WordprocessingMLPackage getTemplate(File templateFile) throws Exception {
        WordprocessingMLPackage template = WordprocessingMLPackage.load(templateFile);

        prepareVariables(template.getMainDocumentPart());
        VariablePrepare.prepare(template);

        return template;
    }

    /**
     * Generic, so one preparator handles the main part and every header or footer part alike.
     */
    private <T> void prepareVariables(JaxbXmlPartXPathAware<T> element) {
        VariablesPreparator preparator = new VariablesPreparatorImpl();
        preparator.prepare(element);
    }

    private Segments parseEdiToSegments(InputStream inputStream, EdiToPdf ediToPdf) {
        // Only UN_EDIFACT_D96A is handled. Any other type throws IllegalArgumentException, which
        // convert turns into a null result.
        switch (EdiType.getByName(ediToPdf.getEdiType())) {
            case UN_EDIFACT_D96A:
                return parseUnEdifactD96AEdiToSegments(inputStream);
            default:
                throw new IllegalArgumentException("Nieznany typ pliku EDI");
        }
    }

    private Segments parseUnEdifactD96AEdiToSegments(InputStream inputStream) {
        EdiToSegmentsParser parser = new UnEdifactD96AEdiToSegmentsParserImpl();
        return parser.parse(inputStream);
    }

    /**
     * Each table found in the main part, headers or footers is filled on its own against the same
     * segments.
     */
    private void fillTables(Segments segments, WordprocessingMLPackage template)
            throws XPathBinderAssociationIsPartialException, JAXBException {
        List<Tbl> tables = getTables(template);

        if (CollectionUtils.isNotEmpty(tables)) {
            for (Tbl table : tables) {
                fillTable(segments, table);
            }
        }
    }

    /**
     * Keeps only search results that are JAXBElement wrappers around a Tbl; any other node
     * returned by the XPath is skipped.
     */
    private List<Tbl> getTables(WordprocessingMLPackage template)
            throws XPathBinderAssociationIsPartialException, JAXBException {
        List<Tbl> tables = new ArrayList<>();
        List<Object> nodes = getNodes(template, TABLE_XPATH);

        if (CollectionUtils.isNotEmpty(nodes)) {
            for (Object node : nodes) {
                if (isTableElement(node)) {
                    tables.add(getTableElement(node));
                }
            }
        }

        return tables;
    }

    /**
     * Results keep a fixed order: the main part first, then for each section its default, even and
     * first header and footer.
     */
    private List<Object> getNodes(WordprocessingMLPackage template, String xpath)
            throws XPathBinderAssociationIsPartialException, JAXBException {
        List<Object> nodes = new ArrayList<>();
        nodes.addAll(getNodesFromMainPart(template, xpath));
        nodes.addAll(getNodesFromHeadersAndFooters(template, xpath));
        return nodes;
    }

    /**
     * Passing false tells docx4j to evaluate the XPath without refreshing the part's XML from its
     * JAXB content first.
     */
    private List<Object> getNodesFromMainPart(WordprocessingMLPackage template, String xpath)
            throws XPathBinderAssociationIsPartialException, JAXBException {
            MainDocumentPart documentPart = template.getMainDocumentPart();
            return documentPart.getJAXBNodesViaXPath(xpath, false);
    }

    private List<Object> getNodesFromHeadersAndFooters(WordprocessingMLPackage template, String xpath)
            throws XPathBinderAssociationIsPartialException, JAXBException {
            List<Object> nodes = new ArrayList<>();
            // Sections come from docx4j's document model; when there are none, this adds nothing.
            List<SectionWrapper> sectionWrappers = template.getDocumentModel().getSections();
        
            if (CollectionUtils.isNotEmpty(sectionWrappers)) {
                for (SectionWrapper sectionWrapper : sectionWrappers) {
                    nodes.addAll(getNodesFromHeadersAndFooters(sectionWrapper, xpath));
                }
            }

            return nodes;
    }

    /**
     * Each header or footer part that exists is run through the preparator before it is searched,
     * as the main part is. Null parts are skipped, and a section without a policy gives an empty
     * list.
     */
    private List<Object> getNodesFromHeadersAndFooters(
            SectionWrapper sectionWrapper,
            String xpath)
                throws XPathBinderAssociationIsPartialException, JAXBException {
        List<Object> nodes = new ArrayList<>();
        HeaderFooterPolicy headerFooterPolicy = sectionWrapper.getHeaderFooterPolicy();
    
        if (headerFooterPolicy != null) {
            HeaderPart defaultHeader = headerFooterPolicy.getDefaultHeader();
            FooterPart defaultFooter = headerFooterPolicy.getDefaultFooter();
            HeaderPart evenHeader = headerFooterPolicy.getEvenHeader();
            FooterPart evenFooter = headerFooterPolicy.getEvenFooter();
            HeaderPart firstHeader = headerFooterPolicy.getFirstHeader();
            FooterPart firstFooter = headerFooterPolicy.getFirstFooter();

            if (defaultHeader != null) {
                prepareVariables(defaultHeader);
                nodes.addAll(defaultHeader.getJAXBNodesViaXPath(xpath, false));
            }
            if (defaultFooter != null) {
                prepareVariables(defaultFooter);
                nodes.addAll(defaultFooter.getJAXBNodesViaXPath(xpath, false));
            }
            if (evenHeader != null) {
                prepareVariables(evenHeader);
                nodes.addAll(evenHeader.getJAXBNodesViaXPath(xpath, false));
            }
            if (evenFooter != null) {
                prepareVariables(evenFooter);
                nodes.addAll(evenFooter.getJAXBNodesViaXPath(xpath, false));
            }
            if (firstHeader != null) {
                prepareVariables(firstHeader);
                nodes.addAll(firstHeader.getJAXBNodesViaXPath(xpath, false));
            }
            if (firstFooter != null) {
                prepareVariables(firstFooter);
                nodes.addAll(firstFooter.getJAXBNodesViaXPath(xpath, false));
            }
        }
    
        return nodes;
    }

    private boolean isTableElement(Object element) {
        if (element instanceof JAXBElement) {
            if (((JAXBElement) element).getValue() instanceof Tbl) {
                return true;
            }
        }
        return false;
    }

    private Tbl getTableElement(Object node) {
        JAXBElement<?> jaxbElement = (JAXBElement) node;
        return (Tbl) jaxbElement.getValue();
    }

    /**
     * rows is a snapshot taken before any insertion, so generated rows are never revisited.
     * currentRow follows the template row's position in the table content plus the rows inserted
     * so far. Example: with content A, B, if A yields 3 paragraphs, index 0 fills A in place and
     * copies go in at 1 and 2. currentRow then ends at 3, which is where B now sits.
     */
    private void fillTable(Segments segments, Tbl table) {
        List<Tr> rows = getTableRows(table);

        int currentRow = 0;
        for (Tr row : rows) {
            List<Tc> cells = getRowCells(row);
            Map<Tc, List<P>> columnParagraphs = buildColumnParagraphs(segments, cells);

            // The map does not change inside this loop, so the bound stays fixed. A row with no
            // table placeholder gives 0 and stays untouched.
            for (int index=0; index < getNoOfNewRows(columnParagraphs); index++) {
                if (index == 0) {
                    fillCurrentRow(columnParagraphs, cells, index);
                } else {
                    Tr newRow = buildNewTableRow(columnParagraphs, row, cells, index);
                    table.getContent().add(++currentRow, newRow);
                }
            }

            currentRow++;
        }
    }

    /**
     * Table content that is not a Tr is ignored.
     */
    private List<Tr> getTableRows(Tbl table) {
        List<Tr> rows = new ArrayList<>();
        List<Object> content = table.getContent();

        if (CollectionUtils.isNotEmpty(content)) {
            for (Object node : content) {
                if (node instanceof Tr) {
                    rows.add((Tr) node);
                }
            }
        }

        return rows;
    }

    /**
     * Cells arrive wrapped in JAXBElement; any other row content is skipped.
     */
    private List<Tc> getRowCells(Tr row) {
        List<Tc> cells = new ArrayList<>();
        List<Object> content = row.getContent();

        if (CollectionUtils.isNotEmpty(content)) {
            for (Object node : content) {
                if (isCellElement(node)) {
                    cells.add(getCellElement(node));
                }
            }
        }

        return cells;
    }

    private boolean isCellElement(Object element) {
        if (element instanceof JAXBElement) {
            if (((JAXBElement) element).getValue() instanceof Tc) {
                return true;
            }
        }
        return false;
    }

    private Tc getCellElement(Object node) {
        JAXBElement<?> jaxbElement = (JAXBElement) node;
        return (Tc) jaxbElement.getValue();
    }

    /**
     * For each cell holding a table placeholder, builds the paragraphs its column needs, one per
     * output row. Every match is replaced by the list of values from segments. Text before a match
     * is prefixed to each value, and text after the last match is appended to every paragraph.
     * Example: "Qty: ${table:details:X:1} pcs" with values ["5","7"] gives two paragraphs, "Qty: 5
     * pcs" and "Qty: 7 pcs". Cells without a placeholder are not put into the map.
     */
    private Map<Tc, List<P>> buildColumnParagraphs(Segments segments, List<Tc> cells) {
        Map<Tc, List<P>> columnValues = new HashMap<>();

        for (Tc cell : cells) {
            List<Object> contents = cell.getContent();
            // Null properties and a false flag start a fresh walk for each cell, so the cell's
            // first paragraph produces no leading line break.
            List<TextFromDocx> textsFromDocx = getTextsFromDocx(contents, null, null, false);

            if (shouldBuildColumnParagraphs(textsFromDocx)) {
                List<P> paragraphs = new ArrayList<>();

                for (TextFromDocx textFromDocx : textsFromDocx) {
                    String textValue = StringUtils.defaultString(textFromDocx.getTextValue());
                    PPr paragraphProperties = textFromDocx.getParagraphProperties();
                    RPr runProperties = textFromDocx.getRunProperties();

                    Matcher matcher = buildMatcher(textValue, TABLE_TEXT_REGEX);

                    int lastIndex = 0;
                    while (matcher.find()) {
                        // Literal text between the end of the previous match (or the start) and
                        // this match.
                        String firstPart = StringUtils.substring(textValue, lastIndex, matcher.start());
                        String coordinates = buildCoordinates(matcher);
                        EdiCoordinates ediCoordinates = buildEdiCoordinates(coordinates);
                        List<String> subvalues = segments.getValues(ediCoordinates);

                        // The prefix is joined to each value. When there are no values, nothing is
                        // merged, so the prefix disappears along with them.
                        if (StringUtils.isNotEmpty(firstPart)) {
                            subvalues = mergeListWithValue(subvalues, firstPart);
                        }

                        // The value at position i is added to paragraph i, so repeated matches in
                        // one cell line up by position.
                        paragraphs = mergeValuesToParagraphs(
                                paragraphs, subvalues, paragraphProperties, runProperties);

                        lastIndex = matcher.end();
                    }

                    // Text after the last match is appended to every paragraph. For a text with no
                    // match, such as a line-break marker, this is the whole text.
                    String lastPart = StringUtils.substring(textValue, lastIndex);
                    if (StringUtils.isNotEmpty(lastPart)) {
                        paragraphs = mergeValueToParagraphs(paragraphs, lastPart, paragraphProperties, runProperties);
                    }
                }

                columnValues.put(cell, paragraphs);
            }
        }

        return columnValues;
    }

    /**
     * True as soon as any text in the cell contains a table placeholder.
     */
    private boolean shouldBuildColumnParagraphs(List<TextFromDocx> textsFromDocx) {
        boolean shouldBuild = false;

        for (TextFromDocx textFromDocx : textsFromDocx) {
            String textValue = StringUtils.defaultString(textFromDocx.getTextValue());

            Matcher matcher = buildMatcher(textValue, TABLE_TEXT_REGEX);
            if (matcher.find()) {
                shouldBuild = true;
                break;
            }
        }

        return shouldBuild;
    }

    private Matcher buildMatcher(String value, String regex) {
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(value);
    }

    /**
     * Example: a match "${value:header:ABC:2}" gives "value:header:ABC:2".
     */
    private String buildCoordinates(Matcher matcher) {
        String group = matcher.group();
        return StringUtils.substringBetween(group, TEXT_PREFIX, TEXT_POSTFIX);
    }

    private EdiCoordinates buildEdiCoordinates(String coordinates) {
        EdiCoordinatesBuilder builder = new EdiCoordinatesBuilderImpl();
        return builder.build(coordinates);
    }

    /**
     * Changes the given list in place through set and returns that same list. Example: prefix
     * "Qty: " with ["5","7"] gives ["Qty: 5","Qty: 7"]. A null or empty list is returned
     * unchanged.
     */
    private List<String> mergeListWithValue(List<String> list, String value) {
        if (CollectionUtils.isNotEmpty(list)) {
            for (int counter=0; counter < CollectionUtils.size(list); counter++) {
                String listValue = list.get(counter);
                String mergedValue = buildMergedValue(value, listValue);
                list.set(counter, mergedValue);
            }
        }

        return list;
    }

    private String buildMergedValue(String prevValue, String currValue) {
        StringBuilder value = new StringBuilder();
        value.append(prevValue);
        value.append(currValue);
        return value.toString();
    }

    /**
     * Appends the value as a new run to every paragraph built so far. When there are none yet, it
     * starts the first paragraph with the source text's properties. A value equal to
     * TABLE_TEXT_TO_SKIP adds nothing.
     */
    private List<P> mergeValueToParagraphs(
            List<P> paragraphs, String value, PPr paragraphProperties, RPr runProperties) {
        if (!isNotTableTextToSkip(value)) {
            /* Jeśli nie istnieje linijka do przetworzenia to usuwamy niepotrzebną linijkę */
            for (int counter=0; counter < CollectionUtils.size(paragraphs); counter++) {
                P paragraph = paragraphs.get(counter);
                paragraph = removeNewLineFromLastPosition(paragraph);
                paragraphs.set(counter, paragraph);
            }
            return paragraphs;
        }

        if (CollectionUtils.isNotEmpty(paragraphs)) {
            for (int counter=0; counter < CollectionUtils.size(paragraphs); counter++) {
                P paragraph = paragraphs.get(counter);
                paragraph = addRunToParagraph(paragraph, value, runProperties);
                paragraphs.set(counter, paragraph);
            }
        } else {
            P paragraph = buildParagraph(value, paragraphProperties, runProperties);
            paragraphs.add(paragraph);
        }

        return paragraphs;
    }

    /**
     * The run is appended after the paragraph's existing runs and takes the run properties of the
     * source text.
     */
    private P addRunToParagraph(
            P paragraph,
            String value,
            RPr runProperties) {
        R run = buildRun(value, runProperties);
        paragraph.getContent().add(run);
        return paragraph;
    }

    /**
     * Compares the whole value with TABLE_TEXT_TO_SKIP, so the marker is only recognised when it
     * is a value on its own.
     */
    private boolean isNotTableTextToSkip(String value) {
        return !StringUtils.equals(value, EdiToPdfConstants.TABLE_TEXT_TO_SKIP);
    }

    /**
     * The value at position i goes to paragraph i: as an extra run when that paragraph exists,
     * otherwise as a new paragraph. The counter advances for skip values as well.
     */
    private List<P> mergeValuesToParagraphs(
            List<P> paragraphs, List<String> values, PPr paragraphProperties, RPr runProperties) {
        if (CollectionUtils.isNotEmpty(values)) {
            int counter = 0;
            for (String value : values) {
                if (isNotTableTextToSkip(value)) {
                    if (CollectionUtils.size(paragraphs) > counter) {
                        P paragraph = paragraphs.get(counter);
                        paragraph = addRunToParagraph(paragraph, value, runProperties);
                        paragraphs.set(counter, paragraph);
                    } else {
                        P paragraph = buildParagraph(value, paragraphProperties, runProperties);
                        paragraphs.add(paragraph);
                    }
                } else {
                    /* Jeśli nie istnieje linijka do przetworzenia to usuwamy niepotrzebną linijkę */
                    if (CollectionUtils.size(paragraphs) > counter) {
                        P paragraph = paragraphs.get(counter);
                        paragraph = removeNewLineFromLastPosition(paragraph);
                        paragraphs.set(counter, paragraph);
                    }
                }
                counter++;
            }
        }

        return paragraphs;
    }

    /**
     * Looks only at the paragraph's last element. When it is an R whose last content is a Br, that
     * whole run is removed. If the paragraph or run is empty, or the last element is not an R, an
     * exception is thrown inside the try and the paragraph comes back unchanged.
     */
    private P removeNewLineFromLastPosition(P paragraph) {
        List<Object> paragraphContent = paragraph.getContent();

        try {
            R run = (R)paragraph.getContent().get(paragraphContent.size() - 1);
            List<Object> runContent = run.getContent();
            Object object = runContent.get(runContent.size() - 1);

            if (object instanceof Br) {
                /* Usuwamy niepotrzebny enter */
                paragraphContent.remove(run);
            }
        } catch (Exception exception) {}

        return paragraph;
    }

    /**
     * Largest paragraph count over all columns. Example: sizes 3 and 1 give 3, meaning the
     * template row plus two inserted rows. An empty map gives 0.
     */
    private int getNoOfNewRows(Map<Tc, List<P>> columnParagraphs) {
        int no = 0;

        for (List<P> paragraphs : columnParagraphs.values()) {
            int size = CollectionUtils.size(paragraphs);

            if (size > no) {
                no = size;
            }
        }

        return no;
    }

    /**
     * Called only with index 0. It replaces the whole content of each placeholder cell with its
     * first paragraph, so the cell's other paragraphs are dropped. Cells not in the map keep their
     * template content.
     */
    private void fillCurrentRow(Map<Tc, List<P>> columnParagraphs, List<Tc> cells, int index) {
        for (Tc cell : cells) {
            List<P> paragraphs = columnParagraphs.get(cell);

            if (CollectionUtils.isNotEmpty(paragraphs)) {
                P paragraph = getParagraphFromParagraphs(paragraphs, index);
                cell.getContent().clear();
                cell.getContent().add(paragraph);
            }
        }
    }

    /**
     * A column shorter than the longest gets an empty paragraph at the missing indexes, so every
     * generated row has a paragraph in each placeholder cell.
     */
    private P getParagraphFromParagraphs(List<P> paragraphs, int index) {
        if (CollectionUtils.size(paragraphs) > index) {
            return paragraphs.get(index);
        }
        return buildParagraph("");
    }

    /**
     * Uses fresh, empty paragraph and run properties.
     */
    private P buildParagraph(String value) {
        return buildParagraph(value, OBJECT_FACTORY.createPPr(), OBJECT_FACTORY.createRPr());
    }

    /**
     * The given PPr and RPr objects are set as they are. Every paragraph built from one source
     * text gets the same objects.
     */
    private P buildParagraph(String value, PPr paragraphProperties, RPr runProperties) {
        R run = buildRun(value, runProperties);
        P paragraph = OBJECT_FACTORY.createP();
        paragraph.setPPr(paragraphProperties);
        paragraph.getContent().add(run);
        return paragraph;
    }

    /**
     * NEW_LINE_TEXT becomes a w:br instead of text. This is how paragraph boundaries found by
     * getTextsFromDocx reappear as line breaks inside one generated paragraph.
     */
    private R buildRun(String value, RPr runProperties) {
        R run = OBJECT_FACTORY.createR();
        run.setRPr(runProperties);

        if (isNewLineText(value)) {
            run.getContent().add(OBJECT_FACTORY.createBr());
        } else {
            Text text = buildText(value);
            run.getContent().add(text);
        }

        return run;
    }

    private boolean isNewLineText(String value) {
        return StringUtils.equals(value, EdiToPdfConstants.NEW_LINE_TEXT);
    }

    /**
     * "preserve" sets xml:space so leading and trailing spaces are kept, such as the space after
     * "Qty:" in a prefix.
     */
    private Text buildText(String value) {
        Text text = OBJECT_FACTORY.createText();
        text.setValue(value);
        text.setSpace("preserve");
        return text;
    }

    /**
     * The new row takes the template row's TrPr and gets one new cell per template cell, in the
     * same order.
     */
    private Tr buildNewTableRow(Map<Tc, List<P>> columnParagraphs, Tr row, List<Tc> cells, int index) {
        Tr newRow = OBJECT_FACTORY.createTr();
        newRow.setTrPr(row.getTrPr());

        for (Tc cell : cells) {
            Tc newCell = buildNewTableCell(columnParagraphs, cell, index);
            newRow.getContent().add(newCell);
        }

        return newRow;
    }

    /**
     * Takes the template cell's TcPr. A cell with no placeholder gets an empty paragraph in a
     * generated row, so none of its template text is repeated there.
     */
    private Tc buildNewTableCell(Map<Tc, List<P>> columnParagraphs, Tc cell, int index) {
        Tc newCell = OBJECT_FACTORY.createTc();
        newCell.setTcPr(cell.getTcPr());

        List<P> paragraphs = columnParagraphs.get(cell);

        if (CollectionUtils.isNotEmpty(paragraphs)) {
            P paragraph = getParagraphFromParagraphs(paragraphs, index);
            newCell.getContent().add(paragraph);
        } else {
            P paragraph = buildParagraph("");
            newCell.getContent().add(paragraph);
        }

        return newCell;
    }
 
    /**
     * The map key is the placeholder text without its delimiters. The value comes from
     * segments.getValue and is XML-escaped, so characters such as & or < in the EDI data become
     * entities; a null value stays null. Repeated placeholders share one key, so a later put just
     * stores the value for the same coordinates again.
     */
    private HashMap<String, String> buildValueMappings(Segments segments, WordprocessingMLPackage template)
            throws XPathBinderAssociationIsPartialException, JAXBException {
        HashMap<String, String> mappings = new HashMap<>();

        List<Object> nodes = getNodes(template, VALUE_NODE_XPATH);
        // The matched runs are walked the same way as cell content, so each R contributes its w:t
        // texts.
        List<TextFromDocx> textsFromDocx = getTextsFromDocx(nodes, null, null, false);

        for (TextFromDocx textFromDocx : textsFromDocx) {
            String textValue = StringUtils.defaultString(textFromDocx.getTextValue());
            Matcher matcher = buildMatcher(textValue, VALUE_TEXT_REGEX);

            while (matcher.find()) {
                String coordinates = buildCoordinates(matcher);
                EdiCoordinates ediCoordinates = buildEdiCoordinates(coordinates);
                String value = segments.getValue(ediCoordinates);
                mappings.put(coordinates, StringEscapeUtils.escapeXml(value));
            }
        }

        return mappings;
    }

    /**
     * Walks the content tree recursively and collects each w:t text with the nearest enclosing
     * paragraph and run properties. A line-break marker is inserted before each later paragraph.
     * The flags and properties are passed by value, so changes made inside a recursive call never
     * reach the caller's loop. Only paragraphs at the same level of one content list add breaks
     * between each other.
     */
    private List<TextFromDocx> getTextsFromDocx(List<Object> nodes, PPr paragraphProperties, RPr runProperties, boolean paragraphAlreadyDetected) {
        List<TextFromDocx> textsFromDocx = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(nodes)) {
            for (Object node : nodes) {
                if (node instanceof ContentAccessor) {
                    if (node instanceof P) {
                        // The marker carries the previous paragraph's properties, because
                        // paragraphProperties is replaced only on the next line.
                        if (paragraphAlreadyDetected) {
                            textsFromDocx.add(getNewLineTextFromDocx(paragraphProperties, runProperties));
                        }
                        paragraphProperties = ((P) node).getPPr();
                        paragraphAlreadyDetected = true;
                    } else if (node instanceof R) {
                        // Run properties are replaced for each run, while the enclosing paragraph
                        // properties are kept.
                        runProperties = ((R) node).getRPr();
                    }

                    List<Object> content = ((ContentAccessor) node).getContent();
                    textsFromDocx.addAll(getTextsFromDocx(content, paragraphProperties, runProperties, paragraphAlreadyDetected));
                } else if (isTextElement(node)) {
                    textsFromDocx.add(getTextFromDocx(node, paragraphProperties, runProperties));
                }
            }
        }

        return textsFromDocx;
    }

    private boolean isTextElement(Object element) {
        if (element instanceof JAXBElement) {
            if (((JAXBElement) element).getValue() instanceof Text) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Text value may be null; callers turn that into "" with defaultString.
     */
    private TextFromDocx getTextFromDocx(Object node, PPr paragraphProperties, RPr runProperties) {
        JAXBElement<?> jaxbElement = (JAXBElement) node;
        Text text = (Text) jaxbElement.getValue();
        return getTextFromDocx(text.getValue(), paragraphProperties, runProperties);
    }

    private TextFromDocx getTextFromDocx(String stringValue, PPr paragraphProperties, RPr runProperties) {
        TextFromDocx textFromDocx = new TextFromDocx();
        textFromDocx.setTextValue(stringValue);
        textFromDocx.setParagraphProperties(paragraphProperties);
        textFromDocx.setRunProperties(runProperties);
        return textFromDocx;
    }

    /**
     * buildRun later turns this marker into a w:br.
     */
    private TextFromDocx getNewLineTextFromDocx(PPr paragraphProperties, RPr runProperties) {
        return getTextFromDocx(EdiToPdfConstants.NEW_LINE_TEXT, paragraphProperties, runProperties);
    }

    /**
     * Builds the PDF bytes first, then saves them to a new file with the "pdf" extension in the
     * temporary directory from additionalOptions.
     */
    private File convertTemplateToPdf(
            EdiToPdf ediToPdf,
            WordprocessingMLPackage template,
            HashMap<String, String> mappings,
            AdditionalOptions additionalOptions) throws IOException {
        byte[] bytes = convertTemplateToPdf(ediToPdf, template, mappings);
        return PlusEFakturaTools.saveBytesToFile(
                additionalOptions.getDirPathForTempFile(), FILE_EXTENSION, bytes);
    }

    /**
     * A new converter is created per call, and the converter type is taken from ediToPdf.
     */
    private byte[] convertTemplateToPdf(
            EdiToPdf ediToPdf,
            WordprocessingMLPackage template,
            HashMap<String, String> mappings) {
        DocxTemplateToPdfConverter converter = new DocxTemplateToPdfConverterImpl();
        return converter.convert(template, mappings, ediToPdf.getDocxToPdfConverterType());
    }


}
