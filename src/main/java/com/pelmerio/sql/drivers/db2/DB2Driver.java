package com.pelmerio.sql.drivers.db2;

import com.pelmerio.commons.util.Version;
import com.pelmerio.sql.drivers.DBDriver;

import java.util.Map;

/**
 * IBM DB2. The version and the options are not used by the JDBC connection itself.
 */
public class DB2Driver extends DBDriver {

	public DB2Driver(Version version, Map<String,Object> props) {
	}

	@Override
	public String getDriverClass() {
		return "com.ibm.db2.jcc.DB2Driver";
	}
}
