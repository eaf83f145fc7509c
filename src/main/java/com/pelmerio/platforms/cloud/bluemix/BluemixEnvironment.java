/*
 * Detects IBM Bluemix by the presence of the VCAP_SERVICES environment variable, parses its JSON
 * once when the class loads into a shared instance, and uses that instance to build a database
 * context from the bound services. Bean, property and license files are looked up in the
 * server.config.dir directory and then under etc in wlp.install.dir. Each location sits in its own
 * try block, so a failure is logged without stopping the next lookup.
 */
package com.pelmerio.platforms.cloud.bluemix;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.SQLExceptionEx;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.Version;
import com.pelmerio.j2ee.platform.DefaultLicenceService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.jsonstore.sql.impl.full.context.SqlJdbcContext;
import com.pelmerio.platforms.cloud.CloudEnvironment;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.drivers.db2.DB2Driver;
import com.pelmerio.sql.drivers.postgresql.PostgreSQLDriver;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BluemixEnvironment extends CloudEnvironment {
    public static final String BLUEMIX_CONF_SUFFIX = ".bluemix";

    /**
     * Global environment for the application.
     * Can be <code>null</code> if the platform is not IBM Bluemix
     */
	private static BluemixEnvironment globalConfiguration;
	static {
		// A JSON parse error, or a root that fails the cast to an object, is logged and leaves the
		// instance null, so the platform is then not detected.
		try {
			String vcap = System.getenv("VCAP_SERVICES");
			if(StringUtil.isNotEmpty(vcap)) {
				JsonObject services = (JsonObject)JsonJavaFactory.instance.fromJson(vcap);
				globalConfiguration = new BluemixEnvironment(services);
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	public static boolean isBluemix() {
		if(globalConfiguration!=null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Throws IllegalStateException when the platform was not detected; getUnchecked returns null
	 * instead.
	 */
	public static BluemixEnvironment get() {
		if(globalConfiguration==null) {
			throw new IllegalStateException("The runtime platform is not IBM Cloud");
		}
		return globalConfiguration;
	}
	
	public static BluemixEnvironment getUnchecked() {
		return globalConfiguration;
	}
	
	// ==================================================================================
	// ==================================================================================
	private JsonObject services;
	
	public BluemixEnvironment(JsonObject services) {
		this.services = services;
	}
	
	@Override
	public String toString() {
		return "IBM Bluemix";
	}
	
	
	@Override
	public String[] getConfigFilesSuffixes() {
		return new String[] {BLUEMIX_CONF_SUFFIX,CLOUD_CONF_SUFFIX};
	}

	/**
	 * Returns the parsed VCAP_SERVICES object, whose keys read below include "sqldb" and
	 * "elephantsql".
	 */
	public JsonObject getServices() {
		return services;
	}
	
	@Override
	public void initWebBeanExtension(DefaultWebBeanExtension ext) {
		// Both locations can contribute factories, and the config directory is added first.
		try {
			String wlp = System.getProperty("server.config.dir");
			if(StringUtil.isNotEmpty(wlp)) {
				ext.addFactoriesFromFile(new File(wlp, "pelmerio-beans.xml"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		
		// WebSphere Liberty
		try {
			String wlp = System.getProperty("wlp.install.dir");
			if(StringUtil.isNotEmpty(wlp)) {
				ext.addFactoriesFromFile(new File(wlp, "etc/pelmerio-beans.xml"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	@Override
	public void initWebPropertiesExtension(DefaultWebPropertiesExtension ext) {
		try {
			String wlp = System.getProperty("server.config.dir");
			if(StringUtil.isNotEmpty(wlp)) {
				ext.addPropertiesFromFile(new File(wlp, "pelmerio.properties"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		
		try {
			String wlp = System.getProperty("wlp.install.dir");
			if(StringUtil.isNotEmpty(wlp)) {
				ext.addPropertiesFromFile(new File(wlp, "etc/pelmerio.properties"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	@Override
	public String loadLicenseKey(DefaultLicenceService ext) {
		// Returns the first non-empty key from the licence service, trying the config directory
		// before the install directory's etc. Returns null when neither yields a key.
		try {
			String wlp = System.getProperty("server.config.dir");
			if(StringUtil.isNotEmpty(wlp)) {
		        File f = new File(wlp, "pelmerio-license.txt");
		        String s = ext.getLicense(f);
		        if(StringUtil.isNotEmpty(s)) {
				    return s;
		        }
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		try {
			String wlp = System.getProperty("wlp.install.dir");
			if(StringUtil.isNotEmpty(wlp)) {
		        File f = new File(wlp, "etc/pelmerio-license.txt");
		        String s = ext.getLicense(f);
		        if(StringUtil.isNotEmpty(s)) {
				    return s;
		        }
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		return null;
	}

	/**
	 * Tries a sqldb binding first and then elephantsql, using only the first entry of each and its
	 * credentials object; the first binding with credentials wins. Returns null when neither is
	 * bound or neither has credentials.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SqlContext createEnvironmentSqlContext() throws SQLException {
		try {
			// Lookup DB2
			JsonArray sqldb = services.getArray("sqldb");
			if(sqldb!=null) {
				JsonObject db = sqldb.getObject(0);
				if(db!=null) {
					// Full-text search is turned off for the DB2 driver through this property map.
					Map<String,Object> props = new HashMap<String, Object>();
					props.put("fullTextSearch", false);
					
					JsonObject creds = db.getObject("credentials");
					if(creds!=null) {
						// DB2 is targeted as version 10.5, and the URL is taken from the jdbcurl
						// credential.
						DBDriver dbDriver = new DB2Driver(new Version(10, 5), props);
						String dbUrl = creds.getString("jdbcurl");
						String username = creds.getString("username");
						String password = creds.getString("password");
						
						// Uses read-committed isolation and no extra connection properties; the
						// connector is direct, not pooled, as the cloud base class provides.
						JdbcConnector connector = createConnector(Connection.TRANSACTION_READ_COMMITTED, dbDriver.getDriverClass(), dbUrl, username, password, null);
						return SqlJdbcContext.create(dbDriver,connector,null);
					}
				}
			}
			// Lookup ElephantSQL
			JsonArray elephantsql = services.getArray("elephantsql");
			if(elephantsql!=null && elephantsql.length()>0) {
				JsonObject db = elephantsql.getObject(0);
				if(db!=null) {
					JsonObject creds = db.getObject("credentials");
					if(creds!=null) {
						// Targets PostgreSQL 9.4, with the URL read from the uri credential
						// instead of jdbcurl.
						DBDriver dbDriver = new PostgreSQLDriver(new Version(9, 4));
						String dbUrl = creds.getString("uri");
						String username = creds.getString("username");
						String password = creds.getString("password");

						JdbcConnector connector = createConnector(Connection.TRANSACTION_READ_COMMITTED, dbDriver.getDriverClass(), dbUrl, username, password, null);
						return SqlJdbcContext.create(dbDriver,connector,null);
					}
				}
			}
		} catch(Exception e) {
			// Any exception raised while reading the bindings or creating the context is rethrown
			// wrapped in SQLExceptionEx.
			throw new SQLExceptionEx(e);
		}
		
		return null;
	}
}
