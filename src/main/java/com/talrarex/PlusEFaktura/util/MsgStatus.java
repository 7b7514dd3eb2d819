/*
 * Single-value enum; the lower-cased name is the text shown in the report.
 */
package com.talrarex.PlusEFaktura.util;

/**
 * Status of a message while it is processed, as PlusEFakturaTools.getMsgStatusTranslation gives it
 * to the report.
 */
public enum MsgStatus {

	ANALYZING
}
