/*
 * Known EDI formats, each with a display name; getByName maps a display name back to its constant.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import org.apache.commons.lang3.StringUtils;

public enum EdiType {

	UN_EDIFACT_D96A("UN/EDIFACT D96A"),
	UNKNOWN("UNKNOWN");
	
	private String name;
	
	private EdiType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Compares with StringUtils.equals, so null or an unmatched name gives UNKNOWN rather than an
	 * exception.
	 */
	public static EdiType getByName(String name) {
		for (EdiType ediType : values()) {
			if (StringUtils.equals(ediType.getName(), name)) {
				return ediType;
			}
		}
		return UNKNOWN;
	}
	
}
