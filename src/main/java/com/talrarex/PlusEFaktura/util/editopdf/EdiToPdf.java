/*
 * Per-sender EDI-to-PDF settings persisted through Hibernate. EdiToPdfManager looks rows up by the
 * id and fromEmail properties, so renaming either field breaks its criteria queries; the other
 * fields are plain strings carried alongside.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

public class EdiToPdf {

	private Long id;
	/**
	 * Lookup key for EdiToPdfManager.getForSupplier, which expects at most one row per value.
	 */
	private String fromEmail;
	private String ediType;
	private String templatePath;
	private String docxToPdfConverterType;
	private String fileName;
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getEdiType() {
		return ediType;
	}

	public void setEdiType(String ediType) {
		this.ediType = ediType;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getDocxToPdfConverterType() {
		return docxToPdfConverterType;
	}

	public void setDocxToPdfConverterType(String docxToPdfConverterType) {
		this.docxToPdfConverterType = docxToPdfConverterType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
}
