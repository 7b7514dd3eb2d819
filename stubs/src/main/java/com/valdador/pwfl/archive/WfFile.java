/*
 * Stand-in for the host's stored file of a document.
 */
package com.valdador.pwfl.archive;

public class WfFile {

	private String fullPath;

	public WfFile(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getFullPath() {
		return fullPath;
	}
}
