// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.sql.impl.full;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The SQL database behind a JSON store.
 */
public interface SqlContext {

	public Connection getConnection() throws SQLException;
}
