/*
 * Gives each test a new temporary work folder holding the archive, writes the document class
 * definitions into it and empties the PlusEFaktura tables. The archive location reaches the code
 * under test through the archive.dir system property. Plain JDBC helpers let tests seed rows and
 * read back rows and archived documents.
 */
package com.talrarex.PlusEFaktura.util;

import com.valdador.pwfl.database.DBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;

/**
 * An empty test database and a new archive folder for each test.
 */
public abstract class DatabaseTestSupport {

	protected File archiveDir;
	protected File workDir;

	@Before
	public void setUpArchiveAndDatabase() throws Exception {
		workDir = Files.createTempDirectory("PlusEFakturaTest").toFile();
		archiveDir = new File(workDir, "archive");
		// Each line names a class and the indexes it accepts, and Szablony accepts none; the tests
		// rely on Faktury lacking NIEZNANY and on Brak being undefined.
		FileUtils.writeStringToFile(new File(archiveDir, "document-classes.txt"),
				"Faktury: EMAIL, DATA, TEMAT, TRESC, NAZWA_ZALACZNIKA, ROZSZERZENIE, MESSAGE_ID\n"
				+ "Wiadomosci: EMAIL, DATA, TEMAT, TRESC, NAZWA_PLIKU, ROZSZERZENIE, MESSAGE_ID\n"
				+ "WiadomosciPdf: EMAIL, MESSAGE_ID\nInne: EMAIL, NAZWA_ZALACZNIKA\nSzablony:\n", StandardCharsets.UTF_8);
		// Set again for every test because workDir is new each time; it is a JVM-wide property, so
		// tests sharing a JVM must not run at the same time.
		System.setProperty("archive.dir", archiveDir.getPath());
		cleanDatabase();
	}

	@After
	public void tearDownArchive() {
		FileUtils.deleteQuietly(workDir);
	}

	public static void cleanDatabase() throws Exception {
		PlusEFakturaHibernateUtil.getSession();
		PlusEFakturaHibernateUtil.closeSession();
		// Dropping the sequence lets it start over for each test, and "if exists" keeps the
		// statement from failing when it is absent.
		execute("delete from pm_efakt_report", "delete from pm_efakt_seen_mails", "delete from pm_efakt_template",
				"delete from pm_efakt_attachment", "delete from pm_efakt_edi_to_pdf", "drop sequence if exists pm_efakt_mailid_seq");
	}

	protected static void execute(String... sqls) throws Exception {
		try (Connection connection = DBUtils.connectToDB(); Statement statement = connection.createStatement()) {
			for (String sql : sqls) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * Runs one statement with the values as its parameters; the rows of a query, each as
	 * "column1|column2|...", none for any other statement.
	 */
	protected static List<String> query(String sql, Object... values) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Each call opens its own connection; the values bind in order to the ? placeholders,
		// starting at 1.
		try (Connection connection = DBUtils.connectToDB(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			// execute() returns true only when a result set comes back, so inserts and deletes
			// return an empty list.
			if (statement.execute()) {
				try (ResultSet resultSet = statement.getResultSet()) {
					while (resultSet.next()) {
						// Nulls print as "null"; for example a row (a@x, 1) becomes "a@x|1".
						StringBuilder row = new StringBuilder(String.valueOf(resultSet.getObject(1)));
						for (int i = 2; i <= resultSet.getMetaData().getColumnCount(); i++) {
							row.append("|").append(resultSet.getObject(i));
						}
						rows.add(row.toString());
					}
				}
			}
		}
		return rows;
	}

	protected static void insert(String sql, Object... values) throws Exception {
		// The row list is thrown away; a multi-row VALUES insert binds all its values in one call.
		query(sql, values);
	}

	/**
	 * The document.properties of each document of a class, by id.
	 */
	protected List<Properties> documents(String className) throws Exception {
		List<Properties> documents = new ArrayList<Properties>();
		// listFiles returns null when the class folder does not exist, which yields an empty list.
		File[] dirs = new File(archiveDir, className).listFiles();
		if (dirs != null) {
			// Folder names must be numeric ids; they are sorted as numbers, so 10 comes after 9,
			// not after 1.
			java.util.Arrays.sort(dirs, (a, b) -> Long.compare(Long.parseLong(a.getName()), Long.parseLong(b.getName())));
			for (File dir : dirs) {
				Properties properties = new Properties();
				try (InputStream input = new FileInputStream(new File(dir, "document.properties"))) {
					properties.load(input);
				}
				// Adds a path key pointing at the stored file named by fileName; that key is not
				// in the file itself.
				properties.setProperty("path", new File(dir, properties.getProperty("fileName")).getPath());
				documents.add(properties);
			}
		}
		return documents;
	}
}
