/*
 * Checked exception carrying only a message, used for licence checks.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
