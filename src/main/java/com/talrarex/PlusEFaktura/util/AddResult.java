/*
 * Mutable result filled by the attachment action while it processes parts. Both lists start empty
 * rather than null, so the caller can add to getDocIds directly.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of archiving the attachments of one message: the document id of each attachment ("-1"
 * when archiving failed, "-2" when it is not accepted), the status for the report, the index names
 * that the document class lacks and the number of non-invoice attachments.
 */
public class AddResult {

	/**
	 * One entry per attachment that reached an outcome, in part order; parts that are skipped add
	 * nothing.
	 */
	private List<String> docIds = new ArrayList<String>();
	/**
	 * Set only when indexes are unmapped and the mapping option is CONTINUE; otherwise it stays
	 * null.
	 */
	private String msgStatus;
	private boolean unmapped;
	private List<String> unmappedIndexes = new ArrayList<String>();
	/**
	 * Counts rule-matched attachments whether or not their archiving succeeded.
	 */
	private int nonInvoices;

	public List<String> getDocIds() {
		return docIds;
	}

	public void setDocIds(List<String> docIds) {
		this.docIds = docIds;
	}

	public String getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(String msgStatus) {
		this.msgStatus = msgStatus;
	}

	public boolean isUnmapped() {
		return unmapped;
	}

	public void setUnmapped(boolean unmapped) {
		this.unmapped = unmapped;
	}

	public List<String> getUnmappedIndexes() {
		return unmappedIndexes;
	}

	public void setUnmappedIndexes(List<String> unmappedIndexes) {
		this.unmappedIndexes = unmappedIndexes;
	}

	public int getNonInvoices() {
		return nonInvoices;
	}

	public void setNonInvoices(int nonInvoices) {
		this.nonInvoices = nonInvoices;
	}
}
