/*
 * One EDI record's values in order, with positional filter matching and 1-based value lookup
 * added. Section stores these under a label and asks each record whether it passes the coordinate
 * filters before reading a value from it. Each value read then passes through the coordinate's
 * value functions in order.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Record extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	private static final String ALL_VALUES_FILTER = "*";
	
	public void addValue(String value) {
		add(value);
	}	
	
	/**
	 * Filter i is compared with value i, and "*" passes at any position, even one beyond the end.
	 * For values ["1","X"], filters ["1","*"] pass, ["2"] fails, and ["1","*","Y"] fails on the
	 * missing third value. A null or empty filter list passes.
	 */
	public boolean areFiltersFulfilled(List<String> filters) {
		if (CollectionUtils.isNotEmpty(filters)) {
			int counter = 0;
			for(String filter : filters) {
				if (isFilterFulfilled(filter, counter) == false) {
					return false;
				}
				counter++;
			}
			return true;
		} else {
			return true;
		}
	}
	
	private boolean isFilterFulfilled(String filter, int counter) {
		if (isAllValuesFilter(filter)) {
			return true;
		} else if (isCounterWithinSize(counter) && isValueEqualFilter(filter, counter)) {
			return true;
		} else {
			return false;
		}		
	}
	
	private boolean isAllValuesFilter(String filter) {
		return StringUtils.equals(filter, ALL_VALUES_FILTER);
	}
	
	private boolean isCounterWithinSize(int counter) {
		if (size() > counter) {
			return true;
		} else {
			return false;
		}		
	}
	
	private boolean isValueEqualFilter(String filter, int counter) {
		String value = get(counter);
		return StringUtils.equals(filter, value);
	}
	
	/**
	 * The index is 1-based, so index 3 reads element 2. An index beyond the size gives "" before
	 * the functions are applied, and the index must be at least 1.
	 */
	public String getValue(int index, List<ValueFunction> valueFunctions) {
		String value = getValue(index);
		return applyValueFunctions(value, valueFunctions);
	}
	
	private String getValue(int index) {
		int elementNo = index - 1;
		if (size() > elementNo) {
			return get(elementNo);
		} else {
			return "";
		}
	}
	
	/**
	 * Each function receives the previous function's output, so the order of the list matters.
	 */
	private String applyValueFunctions(String value, List<ValueFunction> valueFunctions) {
		if (CollectionUtils.isNotEmpty(valueFunctions)) {
			for (ValueFunction valueFunction : valueFunctions) {
				value = applyValueFunction(value, valueFunction);
			}
			return value;
		} else {
			return value;
		}
	}
	
	private String applyValueFunction(String value, ValueFunction valueFunction) {
		return ValueFunctionEvaluator.evaluate(value, valueFunction); 
	} 
	
}
