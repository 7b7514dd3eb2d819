/*
 * Reads an EDIFACT message from a stream and turns it into a Segments collection. parse reads the
 * whole stream and masks escaped characters, then splits it into segment texts. Each segment's
 * elements and components are flattened into one value list whose first entry is the label. A
 * running section value starts at HEADER and carries from segment to segment. Each segment is
 * added to Segments under that section, its label and a Record of the remaining values.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Splits UN/EDIFACT text into segments on ', elements on + and components on :, where a preceding
 * ? escapes a separator and ?? stands for ? itself. Records are grouped by section: HEADER until a
 * LIN or UNS+D segment, DETAILS after that, and SUMMARY from UNS+S on.
 */
public class UnEdifactD96AEdiToSegmentsParserImpl implements EdiToSegmentsParser {

    public static Logger log = Logger.getLogger(UnEdifactD96AEdiToSegmentsParserImpl.class);
    private static final String RELEASE_CHARACTER = "?";
    private static final String SEGMENT_TERMINATOR = "'";
    private static final String DATA_ELEMENT_SEPARATOR = "+";
    private static final String COMPONENT_SEPARATOR = ":";
    /**
     * These placeholders hold escaped characters between masking and splitting; formatComponent
     * turns each one back into its character, so the same text appearing literally in the input
     * also comes out as that character.
     */
    private static final String RELEASE_CHARACTER_SUBSTITUTION = "@RELEASE_CHARACTER@";
    private static final String SEGMENT_TERMINATOR_SUBSTITUTION = "@SEGMENT_TERMINATOR@";
    private static final String DATA_ELEMENT_SEPARATOR_SUBSTITUTION = "@DATA_ELEMENT_SEPARATOR@";
    private static final String COMPONENT_SEPARATOR_SUBSTITUTION = "@COMPONENT_SEPARATOR@";
    private static final int FIRST_ELEMENT = 0;
    private static final String LIN_LABEL = "LIN";
    private static final String HEADER_DETAILS_SECTION_SEPARATOR = "D";
    private static final String UNS_LABEL = "UNS";
    private static final String DETAILS_SUMMARY_SECTION_SEPARATOR = "S";
    private static final int SECOND_ELEMENT = 1;

    @Override
    public Segments parse(InputStream inputStream) {
        Segments segments = new Segments();

        SectionName sectionName = SectionName.HEADER;
        List<String> lines = readLines(inputStream);
        if (CollectionUtils.isNotEmpty(lines)) {
            for (String line : lines) {
                List<String> values = readValues(line);

                String label = getLabel(values);
                // The section is updated before the record is added, so the LIN or UNS segment
                // that opens a section is itself filed under the new section.
                sectionName = getSectionName(label, values, sectionName);

                Record record = buildRecord(values);

                segments.addRecord(sectionName, label, record);
            }

        }

        return segments;
    }

    /**
     * Returns segment texts with escapes still masked; on an IOException it logs and returns an
     * empty list, which makes parse return an empty Segments.
     */
    private List<String> readLines(InputStream inputStream) {
        try {
            String string = IOUtils.toString(inputStream, "UTF-8");
            // Line breaks are dropped rather than treated as separators, so a segment written over
            // several lines is joined back into one.
            string = StringUtils.remove(string, "\r");
            string = StringUtils.remove(string, "\n");

            // an escaped release character is masked first, so the separator after it stays real
            string = StringUtils.replace(string, buildReleaseSeparatorPart(RELEASE_CHARACTER), RELEASE_CHARACTER_SUBSTITUTION);
            // separators preceded by the release character are masked so they are not split on
            string = StringUtils.replace(string, buildReleaseSeparatorPart(SEGMENT_TERMINATOR), SEGMENT_TERMINATOR_SUBSTITUTION);
            string = StringUtils.replace(string, buildReleaseSeparatorPart(DATA_ELEMENT_SEPARATOR), DATA_ELEMENT_SEPARATOR_SUBSTITUTION);
            string = StringUtils.replace(string, buildReleaseSeparatorPart(COMPONENT_SEPARATOR), COMPONENT_SEPARATOR_SUBSTITUTION);

            // For ABC+x?'y'DEF the text becomes ABC+x@SEGMENT_TERMINATOR@y'DEF and splits into two
            // segments, the first holding x'y once restored.
            return readFragments(string, SEGMENT_TERMINATOR);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    private String buildReleaseSeparatorPart(String separator) {
        StringBuilder part = new StringBuilder();
        part.append(RELEASE_CHARACTER);
        part.append(separator);
        return part.toString();
    }

    /**
     * Limit -1 keeps trailing empty fragments, so the empty element in A++B keeps its position,
     * and text ending with the terminator yields a final empty fragment.
     */
    private List<String> readFragments(String text, String separator) {
        String regex = buildFragmentRegex(separator);
        String[] fragments = text.split(regex, -1);
        return Arrays.asList(fragments);
    }

    /**
     * Wrapping the separator in a character class makes + match literally instead of acting as a
     * regex quantifier; this works only for one-character separators.
     */
    private String buildFragmentRegex(String separator) {
        StringBuilder regex = new StringBuilder();
        regex.append("[");
        regex.append(separator);
        regex.append("]");
        return regex.toString();
    }

    /**
     * Element and component boundaries are not kept: NAD+BY+123:9 gives [NAD, BY, 123, 9], so
     * values are addressed by their overall position.
     */
    private List<String> readValues(String line) {
        List<String> values = new ArrayList<>();
        List<String> elements = readFragments(line, DATA_ELEMENT_SEPARATOR);
        if (CollectionUtils.isNotEmpty(elements)) {
            for (String element : elements) {
                List<String> components = readFragments(element, COMPONENT_SEPARATOR);
                if (CollectionUtils.isNotEmpty(components)) {
                    for (String component : components) {
                        values.add(formatComponent(component));
                    }
                }
            }
        }

        return values;
    }

    /**
     * A ?? masked at read time comes back here as a single ?, and surrounding whitespace is
     * trimmed after restoring.
     */
    private String formatComponent(String component) {
        component = StringUtils.replace(component, SEGMENT_TERMINATOR_SUBSTITUTION, SEGMENT_TERMINATOR);
        component = StringUtils.replace(component, DATA_ELEMENT_SEPARATOR_SUBSTITUTION, DATA_ELEMENT_SEPARATOR);
        component = StringUtils.replace(component, COMPONENT_SEPARATOR_SUBSTITUTION, COMPONENT_SEPARATOR);
        component = StringUtils.replace(component, RELEASE_CHARACTER_SUBSTITUTION, RELEASE_CHARACTER);

        return StringUtils.trim(component);
    }

    private String getLabel(List<String> values) {
        if (CollectionUtils.isNotEmpty(values)) {
            return values.get(FIRST_ELEMENT);
        }
        return "";
    }

    /**
     * DETAILS is tested before SUMMARY; a segment matching neither keeps the previous section, and
     * a LIN after UNS+S switches back to DETAILS.
     */
    private SectionName getSectionName(String label, List<String> values, SectionName previousSectionName) {
        if (isDetailsSectionStart(label, values)) {
            return SectionName.DETAILS;
        } else if (isSummarySectionStart(label, values)) {
            return SectionName.SUMMARY;
        } else {
            return previousSectionName;
        }
    }

    private boolean isDetailsSectionStart(String label, List<String> values) {
        if (isUNSSectionWithValue(label, values, HEADER_DETAILS_SECTION_SEPARATOR) || StringUtils.equals(label, LIN_LABEL)) {
            return true;
        }
        return false;
    }

    private boolean isSummarySectionStart(String label, List<String> values) {
        return isUNSSectionWithValue(label, values, DETAILS_SUMMARY_SECTION_SEPARATOR);
    }

    private boolean isUNSSectionWithValue(String label, List<String> values, String value) {
        // The size check keeps get(1) from failing on a UNS segment with no further values.
        if (StringUtils.equals(label, UNS_LABEL) && CollectionUtils.size(values) >= 2 && StringUtils.equals(values.get(SECOND_ELEMENT), value)) {
            return true;
        }
        return false;
    }

    /**
     * Index 0, the label, is skipped, so the record holds only the data values in flattened order.
     */
    private Record buildRecord(List<String> values) {
        Record record = new Record();
        if (CollectionUtils.isNotEmpty(values)) {
            for (int i = 1; i < CollectionUtils.size(values); i++) {
                String value = values.get(i);
                record.addValue(value);
            }
        }

        return record;
    }

}
