/*
 * Stand-in for the host's database-specific SQL, for PostgreSQL only.
 */
package com.talrarex.database.dbspecific;

public class NativeDatabase {

	private static final NativeDatabase POSTGRESQL = new NativeDatabase();

	public static NativeDatabase getImplementation() {
		return POSTGRESQL;
	}

	public String getSequenceExistsQuery(String sequenceName) {
		return "SELECT relname FROM pg_class WHERE relkind = 'S' AND relname = '" + sequenceName.replace("'", "''") + "'";
	}

	public String getCreateSequenceQuery(String sequenceName, long start, long increment) {
		return "CREATE SEQUENCE " + sequenceName + " START WITH " + start + " INCREMENT BY " + increment;
	}

	/**
	 * The sequence name is the statement's one parameter.
	 */
	public String getSequenceNextValueQuery() {
		return "SELECT nextval(?)";
	}
}
