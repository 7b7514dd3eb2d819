/*
 * Stand-in for the host's database helper: a JDBC connection made from the same settings that
 * Hibernate reads (hibernate.properties, overridden by system properties of the same names).
 */
package com.valdador.pwfl.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Environment;

public class DBUtils {

	public static Logger log = Logger.getLogger(DBUtils.class);

	public static Connection connectToDB() {
		Properties settings = Environment.getProperties();
		try {
			return DriverManager.getConnection(settings.getProperty(AvailableSettings.URL),
					settings.getProperty(AvailableSettings.USER), settings.getProperty(AvailableSettings.PASS));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public static void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
