/*
 * Holds the mail-processing options as strings. Most option setters turn a null, empty or
 * whitespace-only argument into a fixed default, so a reader gets a usable value instead of a
 * blank. Yes/no options are kept as the text "TRUE" or "FALSE" rather than as booleans, and
 * CheckSupplierAction treats only a case-insensitive "TRUE" as switched on. The same object also
 * carries working state for the run: the mail Store and Folder, the id of the message being
 * handled, and whether the current attachment is the last one in its mail. These runtime fields
 * and a few options have plain setters with no default, so they stay null or false until set. Any
 * option whose setter was never called reads as null.
 */
package com.talrarex.PlusEFaktura.util;

import javax.mail.Folder;
import javax.mail.Store;

import org.apache.commons.lang3.StringUtils;

public class AdditionalOptions {

	/**
	 * Set by setDirPathForTempFile. It can still be null after that call, because the fallback is
	 * System.getenv("TMP"), which returns null when the variable is not defined.
	 */
	private String dirPathForTempFile;

	/**
	 * This and the other flag fields hold free text, not booleans: a non-blank argument is stored
	 * unchanged, so a value such as "yes" is kept as is and its meaning depends on how the reader
	 * compares it.
	 */
	private String deleteTemporaryFile;

	private String deleteMessagesAfterRead;

	private String checkOnlyUnseenMessage;

	/**
	 * A semicolon-separated list built by setAcceptableExts. It always starts with the PDF,
	 * APPLICATION/PDF and SIG entries, whatever the caller supplies.
	 */
	private String acceptableExts;

	private String ignoredExts;

	/**
	 * Unlike the other flags, this field and the next default to "TRUE" when left blank.
	 */
	private String addFileAsNewVerForAttachment;

	private String addFileAsNewVerForMail;
	
	private String docClassName;

	private String differentDocClasses;

	/**
	 * The ...ToIndex fields below default to an empty string rather than null, so once their
	 * setter has run a reader can test for emptiness without a null check.
	 */
	private String emailToIndexForAttachment;

	private String emailToIndexForMail;

	private String emailToIndexForMailAsPdf;

	private String dateToIndexForAttachment;

	private String dateToIndexForMail;

	private String subjectToIndexForAttachment;

	private String subjectToIndexForMail;

	private String contentToIndexForAttachment;

	private String contentToIndexForMail;

	/**
	 * Written by two setters. setAttachmentNameToIndexForAttachment applies the empty-string
	 * default, while setAttachmentNameToIndex stores its argument unchanged, so whichever ran last
	 * decides whether a blank value ends up as "" or stays null.
	 */
	private String attachmentNameToIndex;

	/**
	 * Like attachmentNameToIndex, written both by a defaulting setter (setFileNameToIndexForMail)
	 * and by a plain one (setFileNameToIndex).
	 */
	private String fileNameToIndex;

	private String extensionToIndexForAttachment;

	private String extensionToIndexForMail;

	private String messageIdToIndexForAttachment;

	private String messageIdToIndexForMail;

	private String messageIdToIndexForMailAsPdf;

	private String deleteUnprocessedMessages;

	/**
	 * Defaults to "" when blank, while the forwardEmail flag below defaults to "FALSE".
	 */
	private String forwardUnprocessedMessagesTo;

	private String forwardEmail;

	private String administrationUserLogin;

	private String checkSupplier;

	private String classNameWithPackage;
	
	private String indexesMappingException;
	
	private String copyMessagesTo;
	
	private String copyUnprocessedMessagesTo;
	
	private String copyUnsupportedMessagesTo;
	
	private String useSequenceAsMessageIdGenerator;
	
	/**
	 * This field and the next have no blank check in their setters, so null or whitespace is
	 * stored exactly as passed.
	 */
	private String mailAsPdfTemplatePath;
	
	private String mailAsPdfDocxToPdfConverterType;
	
	/**
	 * The Store and Folder are only held here; nothing in this class opens, reads or closes them.
	 */
	private Store store;
	
	private Folder folder;
	
	/**
	 * Starts as false through the field default and changes only through setLastAttachmentInMail.
	 */
	private boolean lastAttachmentInMail;
	
	/**
	 * Null until setCurrentMessageId is called. Its setter applies no default, unlike the option
	 * setters.
	 */
	private String currentMessageId;
	
	/**
	 * Has no defaulting setter, so it stays null when never configured.
	 */
	private String nonInvoiceAttachmentProcessorClass;
	
	public void setDirPathForTempFile(String dirPathForTempFile) {
		// isNotBlank treats null, "" and whitespace-only text alike, so an argument of "   " also
		// falls back to the TMP environment variable.
		if (StringUtils.isNotBlank(dirPathForTempFile))
			this.dirPathForTempFile = dirPathForTempFile;
		else
			this.dirPathForTempFile = System.getenv("TMP");
	}

	public void setDeleteTemporaryFile(String deleteTemporaryFile) {
		// A blank argument becomes "FALSE". The same rule applies to deleteMessagesAfterRead,
		// checkOnlyUnseenMessage, deleteUnprocessedMessages, forwardEmail, checkSupplier and
		// useSequenceAsMessageIdGenerator.
		if (StringUtils.isNotBlank(deleteTemporaryFile))
			this.deleteTemporaryFile = deleteTemporaryFile;
		else
			this.deleteTemporaryFile = "FALSE";
	}

	public void setDeleteMessagesAfterRead(String deleteMessagesAfterRead) {
		if (StringUtils.isNotBlank(deleteMessagesAfterRead))
			this.deleteMessagesAfterRead = deleteMessagesAfterRead;
		else
			this.deleteMessagesAfterRead = "FALSE";
	}

	public void setCheckOnlyUnseenMessage(String checkOnlyUnseenMessage) {
		if (StringUtils.isNotBlank(checkOnlyUnseenMessage))
			this.checkOnlyUnseenMessage = checkOnlyUnseenMessage;
		else
			this.checkOnlyUnseenMessage = "FALSE";
	}

	public void setAcceptableExts(String acceptableExts) {
		// The built-in entries are always prepended. For example, "XML;DOC" becomes
		// "PDF;APPLICATION/PDF;SIG;XML;DOC", while null or "  " becomes "PDF;APPLICATION/PDF;SIG"
		// with no trailing separator. Input that repeats a built-in entry, such as "PDF", is not
		// deduplicated and appears twice.
		if (StringUtils.isNotBlank(acceptableExts))
			this.acceptableExts = "PDF;APPLICATION/PDF;SIG;" + acceptableExts;
		else
			this.acceptableExts = "PDF;APPLICATION/PDF;SIG";
	}

	public void setIgnoredExts(String ignoredExts) {
		// Has no built-in entries, unlike acceptableExts, so a blank argument leaves an empty list
		// as "".
		if (StringUtils.isNotBlank(ignoredExts))
			this.ignoredExts = ignoredExts;
		else
			this.ignoredExts = "";
	}

	public void setAddFileAsNewVerForAttachment(String addFileAsNewVerForAttachment) {
		// A blank argument becomes "TRUE", the opposite of the other flag setters.
		if (StringUtils.isNotBlank(addFileAsNewVerForAttachment))
			this.addFileAsNewVerForAttachment = addFileAsNewVerForAttachment;
		else
			this.addFileAsNewVerForAttachment = "TRUE";
	}

	public void setAddFileAsNewVerForMail(String addFileAsNewVerForMail) {
		if (StringUtils.isNotBlank(addFileAsNewVerForMail))
			this.addFileAsNewVerForMail = addFileAsNewVerForMail;
		else
			this.addFileAsNewVerForMail = "TRUE";
	}
	
	public void setDocClassName(String docClassName) {
		// A blank argument becomes "", so getDocClassName never returns null after this call.
		if (StringUtils.isNotBlank(docClassName))
			this.docClassName = docClassName;
		else
			this.docClassName = "";
	}

	public void setDifferentDocClasses(String differentDocClasses) {
		if (StringUtils.isNotBlank(differentDocClasses))
			this.differentDocClasses = differentDocClasses;
		else
			this.differentDocClasses = "";
	}

	public void setEmailToIndexForAttachment(String emailToIndexForAttachment) {
		if (StringUtils.isNotBlank(emailToIndexForAttachment))
			this.emailToIndexForAttachment = emailToIndexForAttachment;
		else
			this.emailToIndexForAttachment = "";
	}

	public void setEmailToIndexForMail(String emailToIndexForMail) {
		if (StringUtils.isNotBlank(emailToIndexForMail))
			this.emailToIndexForMail = emailToIndexForMail;
		else
			this.emailToIndexForMail = "";
	}

	public void setEmailToIndexForMailAsPdf(String emailToIndexForMailAsPdf) {
		if (StringUtils.isNotBlank(emailToIndexForMailAsPdf))
			this.emailToIndexForMailAsPdf = emailToIndexForMailAsPdf;
		else
			this.emailToIndexForMailAsPdf = "";
	}

	public void setDateToIndexForAttachment(String dateToIndexForAttachment) {
		if (StringUtils.isNotBlank(dateToIndexForAttachment))
			this.dateToIndexForAttachment = dateToIndexForAttachment;
		else
			this.dateToIndexForAttachment = "";
	}

	public void setDateToIndexForMail(String dateToIndexForMail) {
		if (StringUtils.isNotBlank(dateToIndexForMail))
			this.dateToIndexForMail = dateToIndexForMail;
		else
			this.dateToIndexForMail = "";
	}

	public void setSubjectToIndexForAttachment(String subjectToIndexForAttachment) {
		if (StringUtils.isNotBlank(subjectToIndexForAttachment))
			this.subjectToIndexForAttachment = subjectToIndexForAttachment;
		else
			this.subjectToIndexForAttachment = "";
	}

	public void setSubjectToIndexForMail(String subjectToIndexForMail) {
		if (StringUtils.isNotBlank(subjectToIndexForMail))
			this.subjectToIndexForMail = subjectToIndexForMail;
		else
			this.subjectToIndexForMail = "";
	}

	public void setContentToIndexForAttachment(String contentToIndexForAttachment) {
		if (StringUtils.isNotBlank(contentToIndexForAttachment))
			this.contentToIndexForAttachment = contentToIndexForAttachment;
		else
			this.contentToIndexForAttachment = "";
	}

	public void setContentToIndexForMail(String contentToIndexForMail) {
		if (StringUtils.isNotBlank(contentToIndexForMail))
			this.contentToIndexForMail = contentToIndexForMail;
		else
			this.contentToIndexForMail = "";
	}
	
	/**
	 * Writes the attachmentNameToIndex field despite the longer method name, and it shares that
	 * field with setAttachmentNameToIndex.
	 */
	public void setAttachmentNameToIndexForAttachment(String attachmentNameToIndex) {
		if (StringUtils.isNotBlank(attachmentNameToIndex))
			this.attachmentNameToIndex = attachmentNameToIndex;
		else
			this.attachmentNameToIndex = "";
	}
	
	/**
	 * Writes the fileNameToIndex field, which setFileNameToIndex can later overwrite without any
	 * default.
	 */
	public void setFileNameToIndexForMail(String fileNameToIndex) {
		if (StringUtils.isNotBlank(fileNameToIndex))
			this.fileNameToIndex = fileNameToIndex;
		else
			this.fileNameToIndex = "";
	}

	public void setExtensionToIndexForAttachment(String extensionToIndexForAttachment) {
		if (StringUtils.isNotBlank(extensionToIndexForAttachment))
			this.extensionToIndexForAttachment = extensionToIndexForAttachment;
		else
			this.extensionToIndexForAttachment = "";
	}

	public void setExtensionToIndexForMail(String extensionToIndexForMail) {
		if (StringUtils.isNotBlank(extensionToIndexForMail))
			this.extensionToIndexForMail = extensionToIndexForMail;
		else
			this.extensionToIndexForMail = "";
	}

	public void setMessageIdToIndexForAttachment(String messageIdToIndexForAttachment) {
		if (StringUtils.isNotBlank(messageIdToIndexForAttachment))
			this.messageIdToIndexForAttachment = messageIdToIndexForAttachment;
		else
			this.messageIdToIndexForAttachment = "";
	}

	public void setMessageIdToIndexForMail(String messageIdToIndexForMail) {
		if (StringUtils.isNotBlank(messageIdToIndexForMail))
			this.messageIdToIndexForMail = messageIdToIndexForMail;
		else
			this.messageIdToIndexForMail = "";
	}

	public void setMessageIdToIndexForMailAsPdf(String messageIdToIndexForMailAsPdf) {
		if (StringUtils.isNotBlank(messageIdToIndexForMailAsPdf))
			this.messageIdToIndexForMailAsPdf = messageIdToIndexForMailAsPdf;
		else
			this.messageIdToIndexForMailAsPdf = "";
	}

	public void setDeleteUnprocessedMessages(String deleteUnprocessedMessages) {
		if (StringUtils.isNotBlank(deleteUnprocessedMessages))
			this.deleteUnprocessedMessages = deleteUnprocessedMessages;
		else
			this.deleteUnprocessedMessages = "FALSE";
	}

	public void setForwardUnprocessedMessagesTo(String forwardUnprocessedMessagesTo) {
		if (StringUtils.isNotBlank(forwardUnprocessedMessagesTo))
			this.forwardUnprocessedMessagesTo = forwardUnprocessedMessagesTo;
		else
			this.forwardUnprocessedMessagesTo = "";
	}

	public void setForwardEmail(String forwardEmail) {
		if (StringUtils.isNotBlank(forwardEmail))
			this.forwardEmail = forwardEmail;
		else
			this.forwardEmail = "FALSE";
	}

	public void setCheckSupplier(String checkSupplier) {
		// A blank argument becomes "FALSE". CheckSupplierAction turns the supplier check on only
		// for a case-insensitive "TRUE", so this default leaves it off.
		if (StringUtils.isNotBlank(checkSupplier))
			this.checkSupplier = checkSupplier;
		else
			this.checkSupplier = "FALSE";
	}
	
	public void setAdministrationUserLogin(String administrationUserLogin) {
		// Falls back to the literal login "admin" when blank.
		if (StringUtils.isNotBlank(administrationUserLogin))
			this.administrationUserLogin = administrationUserLogin;
		else
			this.administrationUserLogin = "admin";
	}

	public void setClassNameWithPackage(String classNameWithPackage) {
		if (StringUtils.isNotBlank(classNameWithPackage))
			this.classNameWithPackage = classNameWithPackage;
		else
			this.classNameWithPackage = "";
	}
	
	public void setIndexesMappingException(String indexesMappingException) {
		// Falls back to "CONTINUE" when blank, the only non-flag text default besides "admin" and
		// the TMP path.
		if (StringUtils.isNotBlank(indexesMappingException))
			this.indexesMappingException = indexesMappingException;
		else
			this.indexesMappingException = "CONTINUE";
	}
	
	public void setCopyMessagesTo(String copyMessagesTo) {
		if (StringUtils.isNotBlank(copyMessagesTo))
			this.copyMessagesTo = copyMessagesTo;
		else
			this.copyMessagesTo = "";
	}
	
	public void setCopyUnprocessedMessagesTo(String copyUnprocessedMessagesTo) {
		if (StringUtils.isNotBlank(copyUnprocessedMessagesTo))
			this.copyUnprocessedMessagesTo = copyUnprocessedMessagesTo;
		else
			this.copyUnprocessedMessagesTo = "";
	}
	
	public void setCopyUnsupportedMessagesTo(String copyUnsupportedMessagesTo) {
		if (StringUtils.isNotBlank(copyUnsupportedMessagesTo))
			this.copyUnsupportedMessagesTo = copyUnsupportedMessagesTo;
		else
			this.copyUnsupportedMessagesTo = "";
	}
	
	public void setUseSequenceAsMessageIdGenerator(String useSequenceAsMessageIdGenerator) {
		if (StringUtils.isNotBlank(useSequenceAsMessageIdGenerator))
			this.useSequenceAsMessageIdGenerator = useSequenceAsMessageIdGenerator;
		else
			this.useSequenceAsMessageIdGenerator = "FALSE";
	}

	/**
	 * Stores the argument as given, with no blank check, so null and whitespace pass through.
	 */
	public void setMailAsPdfTemplatePath(String mailAsPdfTemplatePath) {
		this.mailAsPdfTemplatePath = mailAsPdfTemplatePath;
	}

	public void setMailAsPdfDocxToPdfConverterType(String mailAsPdfDocxToPdfConverterType) {
		this.mailAsPdfDocxToPdfConverterType = mailAsPdfDocxToPdfConverterType;
	}

	public String getDirPathForTempFile() {
		return dirPathForTempFile;
	}

	public String getDeleteTemporaryFile() {
		return deleteTemporaryFile;
	}

	public String getDeleteMessagesAfterRead() {
		return deleteMessagesAfterRead;
	}

	public String getCheckOnlyUnseenMessage() {
		return checkOnlyUnseenMessage;
	}

	public String getAcceptableExts() {
		return acceptableExts;
	}

	public String getIgnoredExts() {
		return ignoredExts;
	}

	public String getAddFileAsNewVerForAttachment() {
		return addFileAsNewVerForAttachment;
	}

	public String getAddFileAsNewVerForMail() {
		return addFileAsNewVerForMail;
	}

	public String getDocClassName() {
		return docClassName;
	}

	public String getDifferentDocClasses() {
		return differentDocClasses;
	}

	public String getEmailToIndexForAttachment() {
		return emailToIndexForAttachment;
	}

	public String getEmailToIndexForMail() {
		return emailToIndexForMail;
	}

	public String getEmailToIndexForMailAsPdf() {
		return emailToIndexForMailAsPdf;
	}

	public String getDateToIndexForAttachment() {
		return dateToIndexForAttachment;
	}

	public String getDateToIndexForMail() {
		return dateToIndexForMail;
	}

	public String getSubjectToIndexForAttachment() {
		return subjectToIndexForAttachment;
	}

	public String getSubjectToIndexForMail() {
		return subjectToIndexForMail;
	}

	public String getContentToIndexForAttachment() {
		return contentToIndexForAttachment;
	}

	public String getContentToIndexForMail() {
		return contentToIndexForMail;
	}

	/**
	 * Reads the same field as getAttachmentNameToIndex.
	 */
	public String getAttachmentNameToIndexForAttachment() {
		return attachmentNameToIndex;
	}

	/**
	 * Reads the same field as getFileNameToIndex.
	 */
	public String getFileNameToIndexForMail() {
		return fileNameToIndex;
	}

	public String getExtensionToIndexForAttachment() {
		return extensionToIndexForAttachment;
	}

	public String getExtensionToIndexForMail() {
		return extensionToIndexForMail;
	}

	public String getMessageIdToIndexForAttachment() {
		return messageIdToIndexForAttachment;
	}

	public String getMessageIdToIndexForMail() {
		return messageIdToIndexForMail;
	}

	public String getMessageIdToIndexForMailAsPdf() {
		return messageIdToIndexForMailAsPdf;
	}

	public String getDeleteUnprocessedMessages() {
		return deleteUnprocessedMessages;
	}

	public String getForwardUnprocessedMessagesTo() {
		return forwardUnprocessedMessagesTo;
	}

	public String getForwardEmail() {
		return forwardEmail;
	}

	public String getCheckSupplier() {
		return checkSupplier;
	}

	public String getAdministrationUserLogin() {
		return administrationUserLogin;
	}

	public String getClassNameWithPackage() {
		return classNameWithPackage;
	}
	
	public String getIndexesMappingException() {
		return indexesMappingException;
	}

	public String getCopyMessagesTo() {
		return copyMessagesTo;
	}

	public String getCopyUnprocessedMessagesTo() {
		return copyUnprocessedMessagesTo;
	}

	public String getCopyUnsupportedMessagesTo() {
		return copyUnsupportedMessagesTo;
	}

	public String getUseSequenceAsMessageIdGenerator() {
		return useSequenceAsMessageIdGenerator;
	}

	public String getMailAsPdfTemplatePath() {
		return mailAsPdfTemplatePath;
	}

	public String getMailAsPdfDocxToPdfConverterType() {
		return mailAsPdfDocxToPdfConverterType;
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public String getAttachmentNameToIndex() {
		return attachmentNameToIndex;
	}

	/**
	 * Bypasses the empty-string default of setAttachmentNameToIndexForAttachment, so null stored
	 * here is returned by both getters.
	 */
	public void setAttachmentNameToIndex(String attachmentNameToIndex) {
		this.attachmentNameToIndex = attachmentNameToIndex;
	}

	public String getFileNameToIndex() {
		return fileNameToIndex;
	}

	/**
	 * Stores the value unchanged, so it can replace the "" default that setFileNameToIndexForMail
	 * applies.
	 */
	public void setFileNameToIndex(String fileNameToIndex) {
		this.fileNameToIndex = fileNameToIndex;
	}

	public boolean isLastAttachmentInMail() {
		return lastAttachmentInMail;
	}

	public void setLastAttachmentInMail(boolean lastAttachmentInMail) {
		this.lastAttachmentInMail = lastAttachmentInMail;
	}

	public String getCurrentMessageId() {
		return currentMessageId;
	}

	public void setCurrentMessageId(String currentMessageId) {
		this.currentMessageId = currentMessageId;
	}

	public String getNonInvoiceAttachmentProcessorClass() {
		return nonInvoiceAttachmentProcessorClass;
	}

	public void setNonInvoiceAttachmentProcessorClass(String nonInvoiceAttachmentProcessorClass) {
		this.nonInvoiceAttachmentProcessorClass = nonInvoiceAttachmentProcessorClass;
	}
}
