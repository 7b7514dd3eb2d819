/*
 * Persisted record of a mailbox message already read, with the read time and an attachment message
 * id. Identity rests on email and messageUid alone; id, dateOfRead and attachmentMessageId take no
 * part in it.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.Date;
import java.util.Objects;

/**
 * A message of a mailbox already read. Two records are equal when address and UID are equal, so
 * a probe with only those two finds a stored record in a Set.
 */
public class SeenMails {

	/**
	 * id takes no part in equality, so a stored record and a fresh probe without an id compare
	 * equal.
	 */
	private long id;
	private String email;
	private String messageUid;
	private Date dateOfRead;
	private String attachmentMessageId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMessageUid() {
		return messageUid;
	}

	public void setMessageUid(String messageUid) {
		this.messageUid = messageUid;
	}

	public Date getDateOfRead() {
		return dateOfRead;
	}

	public void setDateOfRead(Date dateOfRead) {
		this.dateOfRead = dateOfRead;
	}

	public String getAttachmentMessageId() {
		return attachmentMessageId;
	}

	public void setAttachmentMessageId(String attachmentMessageId) {
		this.attachmentMessageId = attachmentMessageId;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof SeenMails)) {
			return false;
		}
		SeenMails other = (SeenMails) object;
		// Objects.equals treats two nulls as equal. The comparison is case-sensitive, so the same
		// address in a different case makes a different record.
		return Objects.equals(email, other.email) && Objects.equals(messageUid, other.messageUid);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal records land in the same hash
		// bucket.
		return Objects.hash(email, messageUid);
	}
}
