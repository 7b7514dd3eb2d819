/*
 * Ordered list of the Record objects stored under one label in a Section.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.util.ArrayList;

public class Records extends ArrayList<Record> {

	private static final long serialVersionUID = 1L;

	public void addRecord(Record record) {
		add(record);
	}
	
}
