/*
 * Shared separators, a sequence name, a merged-lines default and a connect timeout, all static.
 */
package com.talrarex.PlusEFaktura.util;

public class Constants {

	public static final String SPACE = " ";
	/**
	 * Read from the line.separator system property once, when the class loads.
	 */
	public static final String ENTER = System.getProperty("line.separator");
	public static final String MESSAGE_ID_SEQUENCE_NAME = "pm_efakt_mailid_seq";

	public static final String INDEX_VALUE_EXTERNAL_SEPARATOR = ";";
	
	public static final String MERGED_LINES_SEPARATOR = "@PCTMERGEDLINESSEPARATOR@";
	public static final String DEFAULT_MERGED_LINES = "1";
	public static final Integer CONNECT_TIMEOUT = 300000;
	
	private Constants() {}
}
