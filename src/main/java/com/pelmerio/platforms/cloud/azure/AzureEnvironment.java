/*
 * Detects Microsoft Azure from the environment when the class loads and exposes one shared
 * instance, then locates bean, property and license files for that platform. Lookup first tries
 * the directory named by the HOME environment variable, then, for the Tomcat flavors, the
 * catalina.base and catalina.home system properties. Each location is wrapped in its own try
 * block, so a failure is logged and the next location is still tried.
 */
package com.pelmerio.platforms.cloud.azure;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.j2ee.platform.DefaultLicenceService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.platforms.cloud.CloudEnvironment;

import java.io.File;

public class AzureEnvironment extends CloudEnvironment {
	public static final String AZURE_CONF_SUFFIX = ".azure";

    /**
     * Global environment for the application.
     * Can be <code>null</code> if the platform is not Microsoft Azure
     */
	private static AzureEnvironment globalConfiguration;
	static {
		// Only the AZURE_TOMCAT8_HOME variable is checked, so detection can only produce TOMCAT8;
		// the other AppServer values come only through the public constructor. Any exception is
		// logged and leaves the instance null, which means Azure is not detected.
		try {
			String tomcat8 = System.getenv("AZURE_TOMCAT8_HOME");
			if(StringUtil.isNotEmpty(tomcat8)) {
				globalConfiguration = new AzureEnvironment(AppServer.TOMCAT8);
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	public static boolean isAzure() {
		if(globalConfiguration!=null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Throws IllegalStateException when detection failed; callers that can accept a null result
	 * should use getUnchecked.
	 */
	public static AzureEnvironment get() {
		if(globalConfiguration==null) {
			throw new IllegalStateException("The runtime platform is not Microsoft Azure");
		}
		return globalConfiguration;
	}
	
	public static AzureEnvironment getUnchecked() {
		return globalConfiguration;
	}

	// ==================================================================================
	// ==================================================================================

	public static enum AppServer {
		TOMCAT7,TOMCAT8,JETTY9
	}
	
	// ==================================================================================
	// ==================================================================================
	private AppServer appServer;
	
	public AzureEnvironment(AppServer appServer) {
		this.appServer = appServer;
	}
	
	@Override
	public String toString() {
		// For example, TOMCAT8 produces "Microsoft Azure, TOMCAT8".
		return new StringBuilder("Microsoft Azure, ").append(appServer.toString()).toString();
	}
	
	@Override
	public String[] getConfigFilesSuffixes() {
		// The platform-specific suffix comes before the generic cloud suffix.
		return new String[] {AZURE_CONF_SUFFIX,CLOUD_CONF_SUFFIX};
	}

	public AppServer getAppServer() {
		return appServer;
	}
	
	@Override
	public void initWebBeanExtension(DefaultWebBeanExtension ext) {
		// Code for HOME conf files
		// for all the runtime flavors
		try {
			String home = System.getenv("HOME");
			if(StringUtil.isNotEmpty(home)) {
				ext.addFactoriesFromFile(new File(home, "pelmerio-beans.xml"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		
		// JETTY9 falls to the default branch and gets only the HOME file.
		switch(appServer) {
		case TOMCAT7:
		case TOMCAT8:
			initWebBeanExtensionTomcat(ext);
			break;
		default:
		}
	}
	
	@Override
	public void initWebPropertiesExtension(DefaultWebPropertiesExtension ext) {
		// Code for HOME conf files
		// for all the runtime flavors
		try {
			String home = System.getenv("HOME");
			if(StringUtil.isNotEmpty(home)) {
				ext.addPropertiesFromFile(new File(home, "pelmerio.properties"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		
		switch(appServer) {
		case TOMCAT7:
		case TOMCAT8:
			initWebPropertiesExtensionTomcat(ext);
			break;
		default:
		}
	}
	
	@Override
	public String loadLicenseKey(DefaultLicenceService ext) {
		// When HOME is set, the file content is read, trimmed and returned directly, even if it is
		// empty. The Tomcat lookups are reached only when HOME is empty or the read throws.
		try {
			String home = System.getenv("HOME");
			if(StringUtil.isNotEmpty(home)) {
		        File f = new File(home, "pelmerio-license.txt");
		        if(f!=null) {
				    return StreamUtil.readString(f).trim();
		        }
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		
		// JETTY9 returns null when HOME gave no key.
		switch(appServer) {
		case TOMCAT7:
		case TOMCAT8:
			return loadLicenseKeyTomcat(ext);
		default:
			return null;
		}
	}
	
	public void initWebBeanExtensionTomcat(DefaultWebBeanExtension ext) {
		try {
			// catalina.base is checked before catalina.home, with the conf subdirectory used under
			// base and the top directory used under home.
			String home = System.getProperty("catalina.base");
			if(StringUtil.isNotEmpty(home)) {
				ext.addFactoriesFromFile(new File(home, "conf/pelmerio-beans.xml"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		try {
			String home = System.getProperty("catalina.home");
			if(StringUtil.isNotEmpty(home)) {
				ext.addFactoriesFromFile(new File(home, "pelmerio-beans.xml"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	public void initWebPropertiesExtensionTomcat(DefaultWebPropertiesExtension ext) {
		try {
			String home = System.getProperty("catalina.base");
			if(StringUtil.isNotEmpty(home)) {
				ext.addPropertiesFromFile(new File(home, "conf/pelmerio.properties"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		try {
			String home = System.getProperty("catalina.home");
			if(StringUtil.isNotEmpty(home)) {
				ext.addPropertiesFromFile(new File(home, "pelmerio.properties"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	/**
	 * Asks the licence service for each candidate file and returns the first non-empty result,
	 * trying base before home. Returns null when neither yields a key.
	 */
	public String loadLicenseKeyTomcat(DefaultLicenceService ext) {
		try {
			String home = System.getProperty("catalina.base");
			if(StringUtil.isNotEmpty(home)) {
		        File f = new File(home, "conf/pelmerio-license.txt");
		        String s = ext.getLicense(f);
		        if(StringUtil.isNotEmpty(s)) {
				    return s;
		        }
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		try {
			String home = System.getProperty("catalina.home");
			if(StringUtil.isNotEmpty(home)) {
		        File f = new File(home, "pelmerio-license.txt");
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
}
