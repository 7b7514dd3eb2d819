/*
 * Plain bean for one supplier-to-mailbox pairing; TemplatesManager queries it with both addresses
 * lowercased.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

/**
 * Joins a supplier's address to a monitored mailbox: mail of that supplier to that mailbox is
 * processed when CheckSupplier is TRUE.
 */
public class Template {

	private Long id;
	/**
	 * May be stored in any case, because lookups lowercase both sides.
	 */
	private String supplierEmail;
	private String mailboxEmail;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSupplierEmail() {
		return supplierEmail;
	}

	public void setSupplierEmail(String supplierEmail) {
		this.supplierEmail = supplierEmail;
	}

	public String getMailboxEmail() {
		return mailboxEmail;
	}

	public void setMailboxEmail(String mailboxEmail) {
		this.mailboxEmail = mailboxEmail;
	}
}
