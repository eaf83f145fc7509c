package com.pelmerio.sql.drivers.postgresql;

import com.pelmerio.commons.util.Version;
import com.pelmerio.sql.drivers.DBDriver;

/**
 * PostgreSQL. The version is not used by the JDBC connection itself.
 */
public class PostgreSQLDriver extends DBDriver {

	public PostgreSQLDriver(Version version) {
	}

	@Override
	public String getDriverClass() {
		return "org.postgresql.Driver";
	}
}
