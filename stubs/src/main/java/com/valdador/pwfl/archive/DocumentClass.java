/*
 * Stand-in for the host's document class (the host is not part of this module): a class of the
 * folder archive, read from the archive's document-classes.txt.
 */
package com.valdador.pwfl.archive;

import java.util.List;

public class DocumentClass {

	private Long id;
	private String name;
	private List<String> indexNames;

	public DocumentClass(Long id, String name, List<String> indexNames) {
		this.id = id;
		this.name = name;
		this.indexNames = indexNames;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getIndexNames() {
		return indexNames;
	}
}
