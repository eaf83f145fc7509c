/*
 * Detects a Heroku runtime from the DATABASE_URL environment variable and, when it is present,
 * builds the SQL context from it. A static initializer creates the single shared instance only
 * when that variable is non-empty, so isHeroku, get and getUnchecked all reflect a detection done
 * once at class load. createEnvironmentSqlContext reads the variable again, turns it into a
 * PostgreSQL JDBC URL plus credentials, and hands them to the inherited connector factory.
 */
package com.pelmerio.platforms.cloud.heroku;

import com.pelmerio.commons.util.SQLExceptionEx;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.Version;
import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.jsonstore.sql.impl.full.context.SqlJdbcContext;
import com.pelmerio.platforms.cloud.CloudEnvironment;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.drivers.postgresql.PostgreSQLDriver;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;

public class HerokuEnvironment extends CloudEnvironment {
	public static final String HEROKU_CONF_SUFFIX = ".heroku";
	
	/**
	 * Stays null unless detection succeeded; it is set only in the static block and never
	 * reassigned.
	 */
	private static HerokuEnvironment globalConfiguration;
	static {
		String dbURL = System.getenv("DATABASE_URL");
		if(StringUtil.isNotEmpty(dbURL)) {
			globalConfiguration = new HerokuEnvironment();
		}
	}
	
	public static boolean isHeroku() {
		return (globalConfiguration!=null);
	}
	public static HerokuEnvironment get() {
		if(globalConfiguration==null) {
			throw new IllegalStateException("The runtime platform is not Salesforce Heroku");
		}
		return globalConfiguration;
	}
	public static HerokuEnvironment getUnchecked() {
		return globalConfiguration;
	}
	
    @Override
    public String toString() {
    	return "Heroku";
    }

	@Override
	public String[] getConfigFilesSuffixes() {
		return new String[]{HEROKU_CONF_SUFFIX,CLOUD_CONF_SUFFIX};
	}
	
	@Override
	public SqlContext createEnvironmentSqlContext() throws SQLException {
        try {
        	String dbUrl = System.getenv("DATABASE_URL");
        	if(StringUtil.isNotEmpty(dbUrl)) {
	    		DBDriver dbDriver = new PostgreSQLDriver(new Version(9,2));
	        	URI dbUri = new URI(System.getenv("DATABASE_URL"));
	            String username = dbUri.getUserInfo().split(":")[0];
	            String password = dbUri.getUserInfo().split(":")[1];
	            dbUrl = "jdbc:postgresql://"+dbUri.getHost()+':'+dbUri.getPort()+dbUri.getPath();

				// Create the connector
				JdbcConnector connector = createConnector(Connection.TRANSACTION_READ_COMMITTED, dbDriver.getDriverClass(),dbUrl,username,password,null);
				
				// And create the context
				return SqlJdbcContext.create(dbDriver, connector, null);
        	}
        } catch (Exception e) {
        	// Any failure, including URI parsing, reaches callers wrapped as an SQLException.
        	throw new SQLExceptionEx(e);
        }
 		// Reached only when DATABASE_URL is unset or empty.
 		return null;
	}


}
