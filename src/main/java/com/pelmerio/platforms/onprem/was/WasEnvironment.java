/*
 * Detects IBM WebSphere from the was.install.root system property and loads bean definitions,
 * properties and the license key from etc folders under WebSphere directories. The static
 * initializer creates the single shared instance once, and isWas, get and getUnchecked read it.
 * Each loader tries a server-level directory first and was.install.root second. Separate try
 * blocks mean a failure at the first location is logged and the second still runs.
 */
package com.pelmerio.platforms.onprem.was;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.platform.DefaultLicenceService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.platforms.onprem.OnPremEnvironment;

import java.io.File;

public class WasEnvironment extends OnPremEnvironment {
	public static final String WAS_CONF_SUFFIX = ".was";
	
	/**
	 * Null unless was.install.root was non-empty at class load.
	 */
	private static WasEnvironment globalConfiguration;
	static {
		try {
			String wlp = System.getProperty("was.install.root");
			if(StringUtil.isNotEmpty(wlp)) {
				globalConfiguration = new WasEnvironment();
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}
	
	public static boolean isWas() {
		return (globalConfiguration!=null);
	}
	public static WasEnvironment get() {
		if(globalConfiguration==null) {
			throw new IllegalStateException("The runtime platform is not IBM WebSphere on-premises");
		}
		return globalConfiguration;
	}
	public static WasEnvironment getUnchecked() {
		return globalConfiguration;
	}
	
	@Override
	public String toString() {
		return "IBM WebSphere";
	}
	
    @Override
	public String[] getConfigFilesSuffixes() {
		return new String[]{WAS_CONF_SUFFIX,ONPREM_CONF_SUFFIX};
	}
	

	@Override
	public void initWebBeanExtension(DefaultWebBeanExtension ext) {
        try {
	        // Beans use server.root as the first location, while the properties and license
	        // loaders use server.config.dir.
	        String wlp = System.getProperty("server.root");
	        if(StringUtil.isNotEmpty(wlp)) {
	        	ext.addFactoriesFromFile(new File(wlp, "etc/pelmerio-beans.xml"));
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
        // The install root is tried as well, so both etc/pelmerio-beans.xml files can be added.
        try {
	        String wlp = System.getProperty("was.install.root");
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
	        	ext.addPropertiesFromFile(new File(wlp, "etc/pelmerio.properties"));
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
        try {
	        String wlp = System.getProperty("was.install.root");
	        if(StringUtil.isNotEmpty(wlp)) {
	        	ext.addPropertiesFromFile(new File(wlp, "etc/pelmerio.properties"));
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
	}

	@Override
	public String loadLicenseKey(DefaultLicenceService ext) {
        try {
	        String wlp = System.getProperty("server.config.dir");
	        if(StringUtil.isNotEmpty(wlp)) {
		        File f = new File(wlp, "etc/pelmerio-license.txt");
		    	String s = ext.getLicense(f);
		        // Only a non-empty license from server.config.dir ends the search; otherwise the
		        // install root is checked.
		        if(StringUtil.isNotEmpty(s)) {
		        	return s;
		        }
	        }
		} catch(Exception ex) {
        	Platform.log(ex);
		}
        try {
	        String wlp = System.getProperty("was.install.root");
	        // With no install root the result is null, even if the first location existed but held
	        // an empty license.
	        if(!StringUtil.isNotEmpty(wlp)) {
	        	return null;
	        }
	        File f = new File(wlp, "etc/pelmerio-license.txt");
	    	String s = ext.getLicense(f);
	        if(!StringUtil.isNotEmpty(s)) {
	        	return null;
	        }
	        return s;
		} catch(Exception ex) {
        	Platform.log(ex);
		}
		// Reached only when the second lookup throws, after that failure has been logged.
		return null;
	}

}
