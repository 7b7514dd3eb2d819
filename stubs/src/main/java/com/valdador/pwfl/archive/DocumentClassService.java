/*
 * Stand-in for the host's document class service. The archive is a folder (system property
 * archive.dir, default "archive"); its file document-classes.txt holds one class a line:
 * "Name: INDEX1, INDEX2". Classes are numbered by their line among the classes, from 1.
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DocumentClassService {

	public static File getArchiveDir() {
		return new File(System.getProperty("archive.dir", "archive"));
	}

	public List<DocumentClass> getAll() throws IOException {
		List<DocumentClass> classes = new ArrayList<DocumentClass>();
		File file = new File(getArchiveDir(), "document-classes.txt");
		if (!file.exists()) {
			return classes;
		}
		for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
			if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
				continue;
			}
			String name = StringUtils.substringBefore(line, ":").trim();
			List<String> indexNames = new ArrayList<String>();
			for (String indexName : StringUtils.split(StringUtils.substringAfter(line, ":"), ",")) {
				if (StringUtils.isNotBlank(indexName)) {
					indexNames.add(indexName.trim());
				}
			}
			classes.add(new DocumentClass(Long.valueOf(classes.size() + 1), name, indexNames));
		}
		return classes;
	}

	public DocumentClass getDocumentClass(String name) throws IOException {
		for (DocumentClass documentClass : getAll()) {
			if (documentClass.getName().equals(name)) {
				return documentClass;
			}
		}
		return null;
	}

	public DocumentClass getDocumentClass(Long id) throws IOException {
		for (DocumentClass documentClass : getAll()) {
			if (documentClass.getId().equals(id)) {
				return documentClass;
			}
		}
		return null;
	}
}
