/*
 * Plain bean that locates one value in parsed EDI segments, with no logic of its own.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.util.List;

/**
 * Where a value lies in the EDI segments: section, label with its filters, 1-based index in the
 * record, 1-based line among the matching records (0: all of them, joined) and the functions
 * applied to the value.
 */
public class EdiCoordinates {

	private SectionName sectionName;
	private String label;
	private List<String> filters;
	/**
	 * An index that is never set stays at the int default 0, which lies outside the 1-based range.
	 */
	private int index;
	/**
	 * A line that is never set defaults to 0, so an unset coordinate means all matching records
	 * joined.
	 */
	private int line;
	/**
	 * Several functions can be attached to one value; the list may also be null when never set.
	 */
	private List<ValueFunction> valueFunctions;

	public SectionName getSectionName() {
		return sectionName;
	}

	public void setSectionName(SectionName sectionName) {
		this.sectionName = sectionName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<String> getFilters() {
		return filters;
	}

	public void setFilters(List<String> filters) {
		this.filters = filters;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public List<ValueFunction> getValueFunctions() {
		return valueFunctions;
	}

	public void setValueFunctions(List<ValueFunction> valueFunctions) {
		this.valueFunctions = valueFunctions;
	}
}
