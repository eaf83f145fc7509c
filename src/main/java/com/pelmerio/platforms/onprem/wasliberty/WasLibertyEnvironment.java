/*
 * Detects a WebSphere Liberty runtime once, at class load, by checking the wlp.install.dir system
 * property, and keeps one shared instance only when that property is set. Callers test with
 * isWasLiberty, or fetch the instance with get, which throws off Liberty, or with getUnchecked.
 * The instance overrides on-premises hooks to read bean factories, properties and a license key
 * from the server config directory first and then from the install directory.
 */
package com.pelmerio.platforms.onprem.wasliberty;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.platform.DefaultLicenceService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.platforms.onprem.OnPremEnvironment;

import java.io.File;

/**
 * Configuration object for IBM WebSphere Liberty.
 */
public class WasLibertyEnvironment extends OnPremEnvironment {
	public static final String LIBERTY_CONF_SUFFIX = ".wasliberty";

	/**
	 * Stays null when the property is missing or empty, or when construction throws; every static
	 * accessor reads only this field.
	 */
	private static WasLibertyEnvironment globalConfiguration;
	static {
		try {
			String wlp = System.getProperty("wlp.install.dir"); //$NON-NLS-1$
			if(StringUtil.isNotEmpty(wlp)) {
				globalConfiguration = new WasLibertyEnvironment();
			}
		} catch(Exception ex) {
			// Failures are logged, not rethrown, so class loading still succeeds and the field
			// stays null.
			Platform.log(ex);
		}
	}
	
	public static boolean isWasLiberty() {
		if(globalConfiguration!=null) return true;
		return false;
	}
	public static WasLibertyEnvironment get() {
		if(globalConfiguration==null) {
			throw new IllegalStateException("The runtime platform is not IBM WebSphere Liberty on-premises");
		}
		return globalConfiguration;
	}
	/**
	 * Returns null when not running on Liberty.
	 */
	public static WasLibertyEnvironment getUnchecked() {
		return globalConfiguration;
	}

	public WasLibertyEnvironment() {
	}

	@Override
	public String toString() {
		return "IBM WebSphere Liberty";
	}

	// ==================================================================================
	// Settings
	// ==================================================================================

	@Override
	public String[] getConfigFilesSuffixes() {
		// Lists the Liberty suffix before the inherited on-premises one.
		return new String[] { LIBERTY_CONF_SUFFIX, ONPREM_CONF_SUFFIX };
	}

	
	// ==================================================================================
	// Custom configurations
	// ==================================================================================

	@Override
	public void initWebBeanExtension(DefaultWebBeanExtension ext) {
		try {
			String wlp = System.getProperty("server.config.dir");
			if(StringUtil.isNotEmpty(wlp)) {
				// Each location has its own try block, so a failure on the config-directory file
				// still lets the install-directory file load.
				ext.addFactoriesFromFile(new File(wlp,"pelmerio-beans.xml"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		try {
			String wlp = System.getProperty("wlp.install.dir");
			if(StringUtil.isNotEmpty(wlp)) {
				ext.addFactoriesFromFile(new File(wlp,"etc/pelmerio-beans.xml"));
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
				// Both files are added when both properties are set; the config-directory file is
				// added first.
				ext.addPropertiesFromFile(new File(wlp,"pelmerio.properties"));
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		try {
			String wlp = System.getProperty("wlp.install.dir");
			if(StringUtil.isNotEmpty(wlp)) {
				ext.addPropertiesFromFile(new File(wlp,"etc/pelmerio.properties"));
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
				File f = new File(wlp,"pelmerio-license.txt");
				// The first non-empty key wins, so a key in the server config directory shadows
				// one in the install directory.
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
				// Reads from the install directory root, not its etc subfolder as the other two
				// hooks do.
				File f = new File(wlp,"pelmerio-license.txt");
				String s = ext.getLicense(f);
				if(StringUtil.isNotEmpty(s)) {
					return s;
				}
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
		// Reached when both properties are unset, both lookups fail, or neither file yields a
		// non-empty key.
		return null;
	}
}
