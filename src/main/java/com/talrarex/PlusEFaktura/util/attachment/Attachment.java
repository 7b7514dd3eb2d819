/*
 * Plain mutable bean for one rule row, with no logic of its own; AttachmentManager queries it
 * through Hibernate criteria on these property names.
 */
package com.talrarex.PlusEFaktura.util.attachment;

/**
 * An attachment-handling rule of a sender: detectionType (DetectionTypes) with its phrase in
 * detectionValue, actionType (ActionTypes) with its document class in actionValue.
 */
public class Attachment {

	/**
	 * Identity of the rule; getById looks rules up by it.
	 */
	private long id;
	/**
	 * Sender address; getByFromEmail compares it ignoring case, while getByParams compares it
	 * exactly.
	 */
	private String fromEmail;
	/**
	 * Holds a DetectionTypes constant name as text, such as PHRASEINFILENAME, as the tests insert
	 * it.
	 */
	private String detectionType;
	private String detectionValue;
	/**
	 * Holds an ActionTypes constant name as text, such as ADDTODOCCLASS.
	 */
	private String actionType;
	private String actionValue;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getDetectionType() {
		return detectionType;
	}

	public void setDetectionType(String detectionType) {
		this.detectionType = detectionType;
	}

	public String getDetectionValue() {
		return detectionValue;
	}

	public void setDetectionValue(String detectionValue) {
		this.detectionValue = detectionValue;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionValue() {
		return actionValue;
	}

	public void setActionValue(String actionValue) {
		this.actionValue = actionValue;
	}
}
