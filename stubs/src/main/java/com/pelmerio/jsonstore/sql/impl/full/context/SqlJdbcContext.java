// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.sql.impl.full.context;

import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.sql.drivers.DBDriver;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQL context whose connections come from a JDBC connector.
 */
public class SqlJdbcContext extends SqlContextImpl {

	private DBDriver driver;
	private JdbcConnector connector;

	protected SqlJdbcContext(DBDriver driver, JdbcConnector connector) {
		this.driver = driver;
		this.connector = connector;
	}

	/**
	 * The third argument (options) is not used by the stand-in.
	 */
	public static SqlJdbcContext create(DBDriver driver, JdbcConnector connector, Object options) {
		return new SqlJdbcContext(driver, connector);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return connector.getConnection();
	}

	@Override
	public String toString() {
		return driver.getDriverClass();
	}
}
