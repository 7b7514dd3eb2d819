/*
 * Stand-in for the host's document service. A document is a folder <archive>/<class>/<id> holding
 * the file and document.properties (file name, user, description, version and "index.NAME"
 * values). Ids are numbers, unique across the archive. With saveAsNewVersion the file of the same
 * name in that class is replaced and its version raised instead of adding a document.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DocumentService {

	public static final String PROPERTIES_FILE = "document.properties";

	public synchronized WfDocument addDocument(DocumentDefinition definition) throws IOException {
		DocumentClass documentClass = new DocumentClassService().getDocumentClass(definition.getDocumentClassId());
		if (documentClass == null) {
			throw new IOException("Klasa dokumentow o id " + definition.getDocumentClassId() + " nie istnieje");
		}
		File classDir = new File(DocumentClassService.getArchiveDir(), documentClass.getName());
		File documentDir = definition.isSaveAsNewVersion() ? findByFileName(classDir, definition.getFileName()) : null;
		Properties properties = new Properties();
		if (documentDir == null) {
			documentDir = new File(classDir, String.valueOf(nextId()));
			properties.setProperty("version", "1");
		} else {
			properties = read(documentDir);
			FileUtils.deleteQuietly(new File(documentDir, properties.getProperty("fileName")));
			properties.setProperty("version", String.valueOf(Integer.parseInt(properties.getProperty("version")) + 1));
		}
		File file = new File(documentDir, definition.getFileName());
		FileUtils.copyInputStreamToFile(definition.getInputStream(), file);
		properties.setProperty("fileName", definition.getFileName());
		properties.setProperty("userName", String.valueOf(definition.getUserName()));
		properties.setProperty("description", String.valueOf(definition.getDescription()));
		if (definition.getIndexes() != null) {
			for (Map.Entry<String, String> index : definition.getIndexes().entrySet()) {
				properties.setProperty("index." + index.getKey(), String.valueOf(index.getValue()));
			}
		}
		try (OutputStream output = new FileOutputStream(new File(documentDir, PROPERTIES_FILE))) {
			properties.store(output, null);
		}
		return new WfDocument(Long.valueOf(documentDir.getName()), new WfFile(file.getAbsolutePath()));
	}

	private File findByFileName(File classDir, String fileName) throws IOException {
		File[] documentDirs = classDir.listFiles();
		if (documentDirs != null) {
			for (File documentDir : documentDirs) {
				if (new File(documentDir, PROPERTIES_FILE).exists() && fileName.equals(read(documentDir).getProperty("fileName"))) {
					return documentDir;
				}
			}
		}
		return null;
	}

	private long nextId() {
		long max = 0;
		File[] classDirs = DocumentClassService.getArchiveDir().listFiles(File::isDirectory);
		if (classDirs != null) {
			for (File classDir : classDirs) {
				for (String name : classDir.list()) {
					max = Math.max(max, NumberUtils.toLong(name));
				}
			}
		}
		return max + 1;
	}

	private Properties read(File documentDir) throws IOException {
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(new File(documentDir, PROPERTIES_FILE))) {
			properties.load(input);
		}
		return properties;
	}
}
