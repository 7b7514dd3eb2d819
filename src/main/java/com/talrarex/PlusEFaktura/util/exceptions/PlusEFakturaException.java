/*
 * Checked exception carrying only a message; TemplatesManager wraps Hibernate failures in it.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

public class PlusEFakturaException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlusEFakturaException(String message) {
		super(message);
	}
}
