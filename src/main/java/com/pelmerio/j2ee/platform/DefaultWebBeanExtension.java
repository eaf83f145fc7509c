package com.pelmerio.j2ee.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.platforms.ApplicationEnvironmentFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Beans of the running application: the WEB-INF file, then the files of the current environment.
 */
public class DefaultWebBeanExtension extends WebInfBeanExtension {

	@Override
	public ServletContext getServletContext() {
		return Platform.getServletContext();
	}

	@Override
	protected boolean initFactories() {
		if(!super.initFactories()) {
			return false;
		}
		new ApplicationEnvironmentFinder().getApplicationEnvironment().initWebBeanExtension(this);
		return true;
	}

	/**
	 * Adds the beans of a file, when it exists.
	 */
	public void addFactoriesFromFile(File f) throws IOException {
		if(f.isFile()) {
			try(InputStream is = new FileInputStream(f)) {
				addFactories(is);
			}
		}
	}
}
