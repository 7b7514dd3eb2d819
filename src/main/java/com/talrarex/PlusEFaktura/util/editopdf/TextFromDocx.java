/*
 * Holds a piece of text together with docx4j paragraph (PPr) and run (RPr) formatting properties;
 * all three fields stay null until they are set.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import org.docx4j.wml.PPr;
import org.docx4j.wml.RPr;

public class TextFromDocx {

	private String textValue;
	private PPr paragraphProperties;
	private RPr runProperties;
	
	public String getTextValue() {
		return textValue;
	}
	
	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}
	
	public PPr getParagraphProperties() {
		return paragraphProperties;
	}
	
	public void setParagraphProperties(PPr paragraphProperties) {
		this.paragraphProperties = paragraphProperties;
	}
	
	public RPr getRunProperties() {
		return runProperties;
	}
	
	public void setRunProperties(RPr runProperties) {
		this.runProperties = runProperties;
	}
	
}
