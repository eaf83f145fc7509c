/*
 * Detects an Oracle Cloud runtime from the ORACLE_DOMAIN_CONFIG_DIR environment variable. On that
 * platform it reads bean definitions, properties and the license key from the directory named by
 * the java.scratch.dir system property. Detection runs once in the static initializer, which keeps
 * the single shared instance that isOracle, get and getUnchecked expose. Each loader method logs
 * failures instead of throwing, so a missing directory or unreadable file leaves the extension
 * unchanged.
 */
package com.pelmerio.platforms.cloud.oracle;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.platform.DefaultLicenceService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.platforms.cloud.CloudEnvironment;

import java.io.File;

public class OracleEnvironment extends CloudEnvironment {
	public static final String ORACLE_CONF_SUFFIX = ".oracle";
	
	/**
	 * Null when the variable is unset or empty, or when detection throws; such exceptions are only
	 * logged.
	 */
	private static OracleEnvironment globalConfiguration;
	static {
		try {
			String oracle = System.getenv("ORACLE_DOMAIN_CONFIG_DIR");
			if(StringUtil.isNotEmpty(oracle)) {
				globalConfiguration = new OracleEnvironment();
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	public static boolean isOracle() {
		return (globalConfiguration!=null);
	}
	public static OracleEnvironment get() {
		if(globalConfiguration==null) {
			throw new IllegalStateException("The runtime platform is not Oracle Cloud");
		}
		return globalConfiguration;
	}
	public static OracleEnvironment getUnchecked() {
		return globalConfiguration;
	}
	
    @Override
    public String toString() {
    	return "Oracle Cloud";
    }

	@Override
	public String[] getConfigFilesSuffixes() {
		// The platform-specific suffix comes before the shared cloud one.
		return new String[]{ORACLE_CONF_SUFFIX,CLOUD_CONF_SUFFIX};
	}
	

	@Override
	public void initWebBeanExtension(DefaultWebBeanExtension ext) {
        try {
        	String scratchDir = System.getProperty("java.scratch.dir");
 			if(StringUtil.isNotEmpty(scratchDir)) {
 				ext.addFactoriesFromFile(new File(scratchDir,"pelmerio-beans.xml"));
 			}
        } catch(Exception ex) {
        	Platform.log(ex);
        }
	}

	@Override
	public void initWebPropertiesExtension(DefaultWebPropertiesExtension ext) {
        try {
 			String scratchDir = System.getProperty("java.scratch.dir");
 			if(StringUtil.isNotEmpty(scratchDir)) {
 				ext.addPropertiesFromFile(new File(scratchDir,"pelmerio.properties"));
 			}
        } catch(Exception ex) {
        	Platform.log(ex);
        }
	}
	
	@Override
	public String loadLicenseKey(DefaultLicenceService ext) {
		try {
	        String scratchDir = System.getProperty("java.scratch.dir");
	        // An unset or empty scratch directory means no license, so null is returned without
	        // calling the service.
	        if(!StringUtil.isNotEmpty(scratchDir)) {
	        	return null;
	        }
	        File f = new File(scratchDir, "pelmerio-license.txt");
	    	String s = ext.getLicense(f);
	        // An empty license string becomes null, so callers see either null or a non-empty key.
	        if(!StringUtil.isNotEmpty(s)) {
	        	return null;
	        }
	        return s;
			
		} catch(Exception ex) {
        	Platform.log(ex);
			return null;
		}
	}
}
