/*
 * Shared base for the cloud platforms. It reports itself as cloud, which the base constructor
 * records in the "dwo.j2ee.environment.cloud" property, and it builds direct connectors instead of
 * pooled ones.
 */
package com.pelmerio.platforms.cloud;

import com.pelmerio.jdbc.connector.JdbcConnector;
import com.pelmerio.jdbc.connector.JdbcDirectConnector;
import com.pelmerio.platforms.ApplicationEnvironment;

import java.sql.SQLException;
import java.util.Properties;

public abstract class CloudEnvironment extends ApplicationEnvironment {

	/**
	 * Generic cloud suffix, which the Azure and Bluemix environments list after their
	 * platform-specific suffix.
	 */
	public static final String CLOUD_CONF_SUFFIX = ".cloud";

	public CloudEnvironment() {
	}

	@Override
	public boolean isCloud() {
		return true;
	}

	/**
	 * Cloud JDBC connectors are not from local pooled
	 */
	protected JdbcConnector createConnector(int transactionMode, String jdbcDriver, String url, String userName, String password, Properties properties) throws SQLException {
		// Bluemix builds its database connectors through this method.
		return new JdbcDirectConnector(transactionMode,jdbcDriver,url,userName,password,properties);
	}

}
