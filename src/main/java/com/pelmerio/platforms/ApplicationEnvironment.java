package com.pelmerio.platforms;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.PropertyService;
import com.pelmerio.j2ee.platform.DefaultLicenceService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;

import java.sql.SQLException;

/**
 * The ApplicationEnvironment is the interface to a runtime environment.
 * <p>
 * This is used to easily differentiate between on-premise environments and the different cloud flavors.
 * For the cloud environments, it can also be used to provide automatic configuration from the environment data.
 * </p>
 */
public abstract class ApplicationEnvironment {
	
	/**
	 * The constructor calls the abstract isCloud() before any subclass field is initialized, so
	 * overrides must not depend on instance state. It records the concrete class name and the
	 * cloud flag as platform properties.
	 */
	public ApplicationEnvironment() {
		PropertyService svc = Platform.getService(PropertyService.class);
		svc.putProperty("dwo.j2ee.environment.class",getClass().getName());
		svc.putProperty("dwo.j2ee.environment.cloud",Boolean.toString(isCloud()));
	}
	
	/**
	 * Checks is the runtime environment platform is really providing cloud services.
	 */
	public abstract boolean isCloud();
	
	/**
	 * Returns additional config files suffixes to lookup when initializing the JVM properties.
	 */
	public abstract String[] getConfigFilesSuffixes();
	
	/**
	 * By default the environment provides no database, and callers get null.
	 */
	public SqlContext createEnvironmentSqlContext() throws SQLException {
		return null;
	}
	
	public void initWebBeanExtension(DefaultWebBeanExtension ext) {
		// nothing here
	}
	
	public void initWebPropertiesExtension(DefaultWebPropertiesExtension ext) {
		// nothing here
	}
	
	/**
	 * By default no license key comes from the environment, and callers get null.
	 */
	public String loadLicenseKey(DefaultLicenceService ext) {
		return null;
	}
}
