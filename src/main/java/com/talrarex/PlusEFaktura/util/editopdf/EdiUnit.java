/*
 * EDI unit-of-measure codes, each mapped to a readable English name.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import org.apache.commons.lang3.StringUtils;

public enum EdiUnit {

	MTR("MTR", "metre"),
	MTK("MTK", "square metre"),
	KGM("KGM", "kilogram"),
	LTR("LTR", "litre"),
	PCE("PCE", "piece"),
	PR("PR", "pair"),
	TNE("TNE", "metric tone");

	private String code;
	private String name;
	
	private EdiUnit(String code, String name) {
		this.code = code;
		this.name = name;
	}	
	
	public String getCode() {
		return code;
	}	
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the name for a known code, so "KGM" gives "kilogram". An unknown code comes back
	 * unchanged, so "XYZ" gives "XYZ", and null gives null.
	 */
	public static String getNameByCode(String code) {
		for (EdiUnit ediUnit : values()) {
			if (StringUtils.equals(ediUnit.getCode(), code)) {
				return ediUnit.getName();
			}
		}
		return code;
	}
	
}
