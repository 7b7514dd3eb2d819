/*
 * Holds a parsed EDI document as three Sections and routes records and EdiCoordinates lookups to
 * the one named by SectionName. Each Section is created with the object, so no field here is ever
 * null.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.util.ArrayList;
import java.util.List;

public class Segments {

	private Section header = new Section();
	private Section details = new Section();
	private Section summary = new Section();
	
	public void addRecord(SectionName sectionName, String label, Record record) {
		switch (sectionName) {
		case HEADER:
			header.addRecord(label, record);
			break;
		case DETAILS:
			details.addRecord(label, record);
			break;
		case SUMMARY:
			summary.addRecord(label, record);
			break;
		// Records for UNKNOWN are dropped silently.
		default:
			break;
		}
	}
	
	public List<String> getValues(EdiCoordinates ediCoordinates) {
		switch (ediCoordinates.getSectionName()) {
		case HEADER:
			return header.getValues(ediCoordinates);
		case DETAILS:
			return details.getValues(ediCoordinates);
		case SUMMARY:
			return summary.getValues(ediCoordinates);
		// UNKNOWN coordinates read as an empty list here and as an empty string in getValue.
		default:
			return new ArrayList<String>();
		}
	}
	
	public String getValue(EdiCoordinates ediCoordinates) {
		switch (ediCoordinates.getSectionName()) {
		case HEADER:
			return header.getValue(ediCoordinates);
		case DETAILS:
			return details.getValue(ediCoordinates);
		case SUMMARY:
			return summary.getValue(ediCoordinates);
		default:
			return "";
		}	
	}
	
}
