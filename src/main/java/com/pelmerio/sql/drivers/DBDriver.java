package com.pelmerio.sql.drivers;

/**
 * A database type.
 */
public abstract class DBDriver {

	/**
	 * Returns the JDBC driver class name.
	 */
	public abstract String getDriverClass();
}
