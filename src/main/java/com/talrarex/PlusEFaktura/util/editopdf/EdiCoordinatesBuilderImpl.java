/*
 * Parses a colon-separated coordinate string into an EdiCoordinates that Segments and Section
 * later use to look up values. Token 1 picks the section, token 2 holds the label and bracketed
 * filters, and token 3 the 1-based value index. An optional all-digit token 4 sets the line, and
 * any remaining tokens are value-function definitions. Escaped colons are hidden behind a
 * placeholder before splitting and restored only inside function definitions.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class EdiCoordinatesBuilderImpl implements EdiCoordinatesBuilder {

	private static final String COORDINATES_SEPARATOR_ESCAPE = "\\:"; 
	private static final String COORDINATES_SEPARATOR_REPLACEMENT = "@COORDINATES_SEPARATOR_REPLACEMENT@";
	private static final String COORDINATES_SEPARATOR = ":";
	private static final int REQUIRED_SECTIONS = 4;
	private static final String FILTER_PREFIX = "(";
	private static final String FILTER_POSTFIX = ")";
	/**
	 * Matches "(" followed by either word characters or a single "*", then ")". So "LIN(1)(*)"
	 * yields the filters "1" and "*", and "()" yields an empty filter.
	 */
	private static final Pattern FILTER_PATTERN = Pattern.compile("([" + FILTER_PREFIX + "](\\w*|[*])[" + FILTER_POSTFIX + "])");
	
	@Override
	public EdiCoordinates build(String coordinates) {
		coordinates = replaceCoordinatesSeparatorEscapes(coordinates);
		// StringUtils.split treats adjacent colons as one separator, so empty tokens vanish. At
		// least four tokens are needed for the indexing below, and nothing here reads token 0.
		String[] splitted = split(coordinates);
		String sectionName = splitted[1];
		String label = buildLabel(splitted);
		List<String> filters = buildFilters(splitted);
		int index = Integer.parseInt(splitted[3]);
		List<ValueFunction> valueFunctions = new ArrayList<ValueFunction>();
		EdiCoordinates ediCoordinates = new EdiCoordinates();
		ediCoordinates.setSectionName(SectionName.getByName(sectionName));
		ediCoordinates.setLabel(label);
		ediCoordinates.setFilters(filters);
		ediCoordinates.setIndex(index);
		if (splitted.length > REQUIRED_SECTIONS) {
			int currentIndex = REQUIRED_SECTIONS;
			if(NumberUtils.isDigits(splitted[REQUIRED_SECTIONS])) {
				ediCoordinates.setLine(Integer.parseInt(splitted[REQUIRED_SECTIONS]));
				currentIndex++;
			}
			for (int i = currentIndex; i < splitted.length; i++) {
				// Only function tokens get their escaped colons back; the section, label and index
				// tokens keep the placeholder.
				String functionDefinition = StringUtils.replace(splitted[i], COORDINATES_SEPARATOR_REPLACEMENT, COORDINATES_SEPARATOR); 
				valueFunctions.add(buildValueFunction(functionDefinition));
			}
		}
		ediCoordinates.setValueFunctions(valueFunctions);
		return ediCoordinates;
	}

	private String replaceCoordinatesSeparatorEscapes(String coordinates) {
		return StringUtils.replace(coordinates, COORDINATES_SEPARATOR_ESCAPE, COORDINATES_SEPARATOR_REPLACEMENT);
	}
	
	private String[] split(String coordinates) {
		return StringUtils.split(coordinates, COORDINATES_SEPARATOR);
	}
	
	private String buildLabel(String[] splitted) {
		return StringUtils.substringBefore(splitted[2], FILTER_PREFIX);
	}
	
	private List<String> buildFilters(String[] splitted) {
		List<String> filters = new ArrayList<String>();
		String value = splitted[2];
		Matcher matcher = FILTER_PATTERN.matcher(value);
		while(matcher.find()) {
			String filter = buildFilter(matcher);
			filters.add(filter);
		}
		return filters;
	}
	
	private String buildFilter(Matcher matcher) {
		String group = matcher.group();
		return StringUtils.substringBetween(group, FILTER_PREFIX, FILTER_POSTFIX);
	}
	
	private ValueFunction buildValueFunction(String functionDefinition) {
		ValueFunctionBuilder builder = new ValueFunctionBuilderImpl();
		return builder.build(functionDefinition);
	}
	
}
