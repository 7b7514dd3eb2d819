/*
 * Checked exception carrying only a message, used for index mapping failures.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

public class IndexesMappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexesMappingException(String message) {
		super(message);
	}
}
