/*
 * Opens a new DriverManager connection on each getConnection call. It uses the stored driver
 * class, URL, credentials and extra properties, then sets the configured isolation level on the
 * connection.
 */
package com.pelmerio.jdbc.connector;

import com.pelmerio.commons.util.SQLExceptionEx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a new connection through DriverManager on each call (no pool).
 */
public class JdbcDirectConnector implements JdbcConnector {

	private int transactionMode;
	private String jdbcDriver;
	private String url;
	private String userName;
	private String password;
	private Properties properties;

	/**
	 * transactionMode is the connections' transaction isolation (java.sql.Connection.TRANSACTION_*);
	 * properties are extra driver properties, may be null.
	 */
	public JdbcDirectConnector(int transactionMode, String jdbcDriver, String url, String userName, String password, Properties properties) {
		this.transactionMode = transactionMode;
		this.jdbcDriver = jdbcDriver;
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.properties = properties;
	}

	@Override
	public Connection getConnection() throws SQLException {
		try {
			// Loads the driver class on every call so that the driver can register with
			// DriverManager; a missing class becomes an SQLException that names it.
			Class.forName(jdbcDriver);
		} catch(ClassNotFoundException ex) {
			throw new SQLExceptionEx(ex, "JDBC driver {0} is not available", jdbcDriver);
		}
		// A new Properties object on each call leaves the stored one unchanged; a non-null user
		// name or password replaces the same key taken from it.
		Properties p = new Properties();
		if(properties!=null) {
			p.putAll(properties);
		}
		if(userName!=null) {
			p.put("user", userName);
		}
		if(password!=null) {
			p.put("password", password);
		}
		Connection c = DriverManager.getConnection(url, p);
		c.setTransactionIsolation(transactionMode);
		return c;
	}
}
