// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.sql.impl.full;

import java.sql.SQLException;

/**
 * A JSON database definition (bean type "pelmerio/jsondb"): it gives the SQL context of the store.
 */
public interface JsonDb {

	public SqlContext createSqlContext() throws SQLException;
}
