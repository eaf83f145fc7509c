package com.pelmerio.j2ee.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.platforms.ApplicationEnvironment;
import com.pelmerio.platforms.ApplicationEnvironmentFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Properties of the running application: the WEB-INF file, the WEB-INF files named with the
 * suffixes of the current environment (/WEB-INF/pelmerio&lt;suffix&gt;.properties), then the
 * files of the environment.
 */
public class DefaultWebPropertiesExtension extends WebInfPropertiesExtension {

	@Override
	public ServletContext getServletContext() {
		return Platform.getServletContext();
	}

	@Override
	protected boolean initProperties() {
		if(!super.initProperties()) {
			return false;
		}
		ApplicationEnvironment env = new ApplicationEnvironmentFinder().getApplicationEnvironment();
		for(String suffix: env.getConfigFilesSuffixes()) {
			InputStream is = getServletContext().getResourceAsStream("/WEB-INF/pelmerio"+suffix+".properties");
			if(is!=null) {
				try {
					addProperties(is);
				} finally {
					StreamUtil.close(is);
				}
			}
		}
		env.initWebPropertiesExtension(this);
		return true;
	}

	/**
	 * Adds the properties of a file, when it exists.
	 */
	public void addPropertiesFromFile(File f) throws IOException {
		if(f.isFile()) {
			try(InputStream is = new FileInputStream(f)) {
				addProperties(is);
			}
		}
	}
}
