/*
 * Holds the two detection values; Attachment keeps one as text in detectionType.
 */
package com.talrarex.PlusEFaktura.util.attachment;

/**
 * How an attachment-handling rule recognises an attachment: by a phrase in its file name or in
 * its text.
 */
public enum DetectionTypes {

	PHRASEINFILENAME,
	PHRASEINCONTENT
}
