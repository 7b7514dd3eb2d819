/*
 * One part of a parsed EDI document. It maps a segment label to the Records read under it, kept in
 * insertion order, and answers EdiCoordinates lookups against them.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Section extends HashMap<String, Records>{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates the Records list for the first record of a label; re-putting an existing list leaves
	 * the map unchanged.
	 */
	public void addRecord(String label, Record record) {
		if (containsKey(label)) {
			Records records = get(label);
			addRecord(records, label, record);
		} else {
			Records records = new Records();
			addRecord(records, label, record);
		}
	}
	
	private void addRecord(Records records, String label, Record record) {
		records.add(record);
		put(label, records);
	}
	
	/**
	 * Collects the value at the coordinate's index from every record under the label that passes
	 * the filters. An unknown label gives an empty list, as does a known label with no passing
	 * records.
	 */
	public List<String> getValues(EdiCoordinates ediCoordinates) {
		String label = ediCoordinates.getLabel();
		if (containsKey(label)) {
			List<String> values = new ArrayList<String>();
			Records records = get(label);
			List<String> filters = ediCoordinates.getFilters();
			List<ValueFunction> valueFunctions = ediCoordinates.getValueFunctions();
			for(Record record : records) {
				if(record.areFiltersFulfilled(filters)) {
					int index = ediCoordinates.getIndex();
					values.add(record.getValue(index, valueFunctions));
				}
			}			
			return values;
		} else {
			return new ArrayList<String>();
		}
	}
	
	public String getValue(EdiCoordinates ediCoordinates) {
		List<String> values = getValues(ediCoordinates);
		int elementNo = ediCoordinates.getLine() - 1;
		if (elementNo < 0) {
			return StringUtils.join(values, " ");
		} else if (CollectionUtils.size(values) > elementNo) {
			return values.get(elementNo);
		} else {
			return "";
		}
	}

}
