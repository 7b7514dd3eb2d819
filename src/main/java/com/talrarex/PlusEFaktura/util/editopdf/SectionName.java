/*
 * The three sections a parsed EDI document is split into, plus UNKNOWN for any other name.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import org.apache.commons.lang3.StringUtils;

public enum SectionName {

	HEADER("header"),
	DETAILS("details"),
	SUMMARY("summary"),
	UNKNOWN("");

	private String name;

	private SectionName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Null-safe name match; any name that matches no section returns UNKNOWN.
	 */
	public static SectionName getByName(String name) {
		for (SectionName sectionName : values()) {
			if (StringUtils.equals(sectionName.getName(), name)) {
				return sectionName;
			}
		}
		return UNKNOWN;
	}
	
}
