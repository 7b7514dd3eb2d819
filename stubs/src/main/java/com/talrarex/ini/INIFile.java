/*
 * Stand-in for the host's INI reader: "[Section]" lines open a section, "key=value" lines fill it,
 * lines starting with ";" or "#" are comments. A file that can't be read gives no properties.
 */
package com.talrarex.ini;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class INIFile {

	public static Logger log = Logger.getLogger(INIFile.class);

	private Map<String, String> properties = new HashMap<String, String>();

	public INIFile(String path) {
		try {
			String section = "";
			for (String line : FileUtils.readLines(new File(path), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
				} else if (line.contains("=") && !line.startsWith(";") && !line.startsWith("#")) {
					properties.put(section + "." + StringUtils.substringBefore(line, "=").trim(), StringUtils.substringAfter(line, "=").trim());
				}
			}
		} catch (Exception e) {
			log.error("Nie mozna odczytac pliku " + path + ": " + e.getMessage(), e);
		}
	}

	public String getStringProperty(String section, String key) {
		return properties.get(section + "." + key);
	}
}
