/*
 * Stand-in for the host's archived document: its id and its stored file.
 */
package com.valdador.pwfl.archive;

public class WfDocument {

	private Long id;
	private WfFile file;

	public WfDocument(Long id, WfFile file) {
		this.id = id;
		this.file = file;
	}

	public Long getId() {
		return id;
	}

	public WfFile getFile() {
		return file;
	}
}
