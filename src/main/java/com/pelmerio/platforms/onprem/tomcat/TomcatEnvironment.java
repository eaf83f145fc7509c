/*
 * Detects Apache Tomcat from the catalina.base system property and loads bean definitions,
 * properties and the license key from the Tomcat directories. A static initializer creates the
 * single shared instance once, and isTomcat, get and getUnchecked expose it. Each loader looks
 * first in the conf folder under catalina.base, then directly in catalina.home. Every lookup sits
 * in its own try block, so a failure at one location is logged and the next location is still
 * tried.
 */
package com.pelmerio.platforms.onprem.tomcat;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.platform.DefaultLicenceService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.platforms.onprem.OnPremEnvironment;

import java.io.File;

public class TomcatEnvironment extends OnPremEnvironment {
	public static final String TOMCAT_CONF_SUFFIX = ".tomcat";
	
	/**
	 * Null unless catalina.base was set and non-empty when the class loaded.
	 */
	private static TomcatEnvironment globalConfiguration;
	static {
		try {
			String home = System.getProperty("catalina.base");
			if(StringUtil.isNotEmpty(home)) {
				globalConfiguration = new TomcatEnvironment();
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	public static boolean isTomcat() {
		return (globalConfiguration!=null);
	}
	public static TomcatEnvironment get() {
		if(globalConfiguration==null) {
			throw new IllegalStateException("The runtime platform is not Apache TOMCAT on-premises");
		}
		return globalConfiguration;
	}
	public static TomcatEnvironment getUnchecked() {
		return globalConfiguration;
	}
	
	@Override
	public String toString() {
		return "Apache Tomcat";
	}
	
    @Override
	public String[] getConfigFilesSuffixes() {
		return new String[]{TOMCAT_CONF_SUFFIX,ONPREM_CONF_SUFFIX};
	}
	

	@Override
	public void initWebBeanExtension(DefaultWebBeanExtension ext) {
        try {
	        String home = System.getProperty("catalina.base");
	        if(StringUtil.isNotEmpty(home)) {
	        	ext.addFactoriesFromFile(new File(home, "conf/pelmerio-beans.xml"));
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
        // Both locations are added, not one or the other; for example, base /srv/t and home /opt/t
        // load /srv/t/conf/pelmerio-beans.xml and then /opt/t/pelmerio-beans.xml.
        try {
	        String home = System.getProperty("catalina.home");
	        if(StringUtil.isNotEmpty(home)) {
	        	ext.addFactoriesFromFile(new File(home, "pelmerio-beans.xml"));
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
	}

	@Override
	public void initWebPropertiesExtension(DefaultWebPropertiesExtension ext) {
        try {
	        String home = System.getProperty("catalina.base");
	        if(StringUtil.isNotEmpty(home)) {
	        	ext.addPropertiesFromFile(new File(home, "conf/pelmerio.properties"));
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
        // As with beans, the catalina.home file is added after the catalina.base one, even when
        // the first was found.
        try {
	        String home = System.getProperty("catalina.home");
	        if(StringUtil.isNotEmpty(home)) {
	        	ext.addPropertiesFromFile(new File(home, "pelmerio.properties"));
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
	}

	@Override
	public String loadLicenseKey(DefaultLicenceService ext) {
        try {
	        String home = System.getProperty("catalina.base");
	        if(StringUtil.isNotEmpty(home)) {
		        File f = new File(home, "conf/pelmerio-license.txt");
		    	String s = ext.getLicense(f);
		        // Only a non-empty license stops the search; an empty or failed read falls through
		        // to catalina.home.
		        if(StringUtil.isNotEmpty(s)) {
		        	return s;
		        }
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
        try {
	        String home = System.getProperty("catalina.home");
	        if(!StringUtil.isNotEmpty(home)) {
	        	return null;
	        }
	        File f = new File(home, "pelmerio-license.txt");
	    	String s = ext.getLicense(f);
	        if(!StringUtil.isNotEmpty(s)) {
	        	return null;
	        }
	        return s;
		} catch(Exception ex) {
        	Platform.log(ex);
		}
		// Reached when the catalina.home lookup throws; that failure has already been logged.
		return null;
	}

}
