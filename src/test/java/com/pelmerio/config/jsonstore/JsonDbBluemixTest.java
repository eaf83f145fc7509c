/*
 * Tests how JsonDbBluemix turns a varCap JSON of service bindings into an SqlContext. One test is
 * a live PostgreSQL check that runs only when enabled; the other covers the error cases and a DB2
 * binding, with no database needed.
 */
package com.pelmerio.config.jsonstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.commons.util.SQLExceptionEx;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.test.WebAppServer;

/**
 * SQL contexts from IBM Cloud service bindings given in the varCap property.
 */
public class JsonDbBluemixTest {

	@TempDir
	File dir;

	/**
	 * Builds a varCap with one "elephantsql" binding whose credentials carry the given uri and
	 * password; both are inserted as they are, without JSON escaping.
	 */
	private static String elephant(String uri, String password) {
		return "{\"elephantsql\":[{\"credentials\":{\"uri\":\""+uri+"\",\"username\":\"pelmerio\",\"password\":\""+password+"\"}}]}";
	}

	/**
	 * Each call makes a fresh bean, so no state carries over between cases.
	 */
	private static SqlContext context(String varCap) throws SQLException {
		JsonDbBluemix db = new JsonDbBluemix();
		db.setVarCap(varCap);
		return db.createSqlContext();
	}

	/**
	 * Runs only when PELMERIO_TEST_PG is "1", because it needs a PostgreSQL server on
	 * localhost:5432 that accepts the credentials in the bean.
	 */
	@Test
	@EnabledIfEnvironmentVariable(named="PELMERIO_TEST_PG", matches="1")
	public void jsonDbBeanGivesTheStoreAPostgreSqlContextThatConnects() throws Exception {
		// The bean uses type "pelmerio/jsondb", the type PluginPelmerio looks up for the JsonDb
		// service.
		String bean = "<beans><bean type=\"pelmerio/jsondb\" name=\"default\" class=\"com.pelmerio.config.jsonstore.JsonDbBluemix\">"
				+"<property name=\"varCap\">"+elephant("jdbc:postgresql://localhost:5432/pelmerio", "pelmerio")+"</property></bean></beans>";
		try(WebAppServer s = WebAppServer.webAppWith(dir, "WEB-INF/pelmerio-beans.xml", bean)) {
			LocalJsonDBServer server = PelmerioApplication.get().getLocalJsonDBServer();
			assertEquals("in-memory JSON store (org.postgresql.Driver)", server.toString());
			assertTrue(server.isAvailable());
		}
		// The database answers, but not for this password
		assertFalse(new LocalJsonDBServer(context(elephant("jdbc:postgresql://localhost:5432/pelmerio", "wrong"))).isAvailable());
	}

	@Test
	public void badVarCapFailsAndDb2GivesAContextWithoutDriver() throws Exception {
		// An empty varCap fails with a plain SQLException, and truncated JSON fails with
		// SQLExceptionEx.
		assertEquals("Missing varCap property for IBM Cloud services", assertThrows(SQLException.class, () -> context("")).getMessage());
		SQLException ex = assertThrows(SQLExceptionEx.class, () -> context("{\"elephantsql\":"));
		assertEquals("Error while parsing varCap variable content", ex.getMessage());

		// sqldb comes before elephantsql; there is no DB2 driver here, so its connection fails
		String sqldb = "{\"sqldb\":[{\"credentials\":{\"jdbcurl\":\"jdbc:db2://localhost:50000/BLUDB\",\"username\":\"u\",\"password\":\"p\"}}],"
				+elephant("jdbc:postgresql://localhost:5432/pelmerio", "pelmerio").substring(1);
		// The varCap holds a sqldb binding, then the elephantsql one joined in after substring(1)
		// drops its leading brace; the DB2 binding is the one chosen.
		SqlContext db2 = context(sqldb);
		assertEquals("com.ibm.db2.jcc.DB2Driver", db2.toString());
		// The context is built without loading the driver; only getConnection reports that the
		// class is missing.
		assertEquals("JDBC driver com.ibm.db2.jcc.DB2Driver is not available", assertThrows(SQLException.class, db2::getConnection).getMessage());
		assertFalse(new LocalJsonDBServer(db2).isAvailable());
	}
}
