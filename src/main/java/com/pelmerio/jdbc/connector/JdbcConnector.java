/*
 * Abstracts where JDBC connections come from behind one getConnection call.
 */
package com.pelmerio.jdbc.connector;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives JDBC connections.
 */
public interface JdbcConnector {

	public Connection getConnection() throws SQLException;
}
