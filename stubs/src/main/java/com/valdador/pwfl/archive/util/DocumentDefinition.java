/*
 * Stand-in for the host's definition of a document to add to the archive.
 */
package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.Map;

public class DocumentDefinition {

	private Long documentClassId;
	private String fileName;
	private String description;
	private String userName;
	private InputStream inputStream;
	private Map<String, String> indexes;
	private boolean saveAsNewVersion;

	public Long getDocumentClassId() {
		return documentClassId;
	}

	public void setDocumentClassId(Long documentClassId) {
		this.documentClassId = documentClassId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public Map<String, String> getIndexes() {
		return indexes;
	}

	public void setIndexes(Map<String, String> indexes) {
		this.indexes = indexes;
	}

	public boolean isSaveAsNewVersion() {
		return saveAsNewVersion;
	}

	public void setSaveAsNewVersion(boolean saveAsNewVersion) {
		this.saveAsNewVersion = saveAsNewVersion;
	}
}
