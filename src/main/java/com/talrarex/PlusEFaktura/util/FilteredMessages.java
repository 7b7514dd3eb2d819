/*
 * Plain holder of two message lists, set and read by other code. It neither copies nor checks the
 * lists it is given.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.List;

import javax.mail.Message;

/**
 * Messages of a mailbox split by the supplier check; both lists stay null until set.
 */
public class FilteredMessages {

	private List<Message> supported;
	private List<Message> unsupported;

	public List<Message> getSupported() {
		return supported;
	}

	public void setSupported(List<Message> supported) {
		this.supported = supported;
	}

	public List<Message> getUnsupported() {
		return unsupported;
	}

	public void setUnsupported(List<Message> unsupported) {
		this.unsupported = unsupported;
	}
}
