/*
 * Plain bean for one row that ReportManager.save writes and ReportManager.count counts.
 */
package com.talrarex.PlusEFaktura.util.report;

import java.util.Date;

/**
 * One line of the mailbox report: a message of a supplier, when it was read, what became of it.
 * deleted and forwarded hold "true" when that happened.
 */
public class Report {

	private Long id;
	private String supplier;
	/**
	 * In the tests this value reappears as the MESSAGE_ID index and as the Message-ID of the
	 * archived .eml.
	 */
	private String emailId;
	private Date dateOfRead;
	/**
	 * Free text such as "attachments: 2" or "license limit reached", as the tests read it.
	 */
	private String status;
	/**
	 * Text rather than boolean: a value that is never set stays null, which the tests read as
	 * "null".
	 */
	private String deleted;
	private String forwarded;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public Date getDateOfRead() {
		return dateOfRead;
	}

	public void setDateOfRead(Date dateOfRead) {
		this.dateOfRead = dateOfRead;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public String getForwarded() {
		return forwarded;
	}

	public void setForwarded(String forwarded) {
		this.forwarded = forwarded;
	}
}
