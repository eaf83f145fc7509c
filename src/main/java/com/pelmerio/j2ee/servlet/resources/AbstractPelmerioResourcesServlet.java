/*
 * Base for servlets that serve static resources. init asks the subclass for a
 * ResourcesRestFactory, configures it from init parameters and registers it as the only service
 * factory. The resource path comes from "resource-path". The welcome file comes from
 * "welcome-file" or, when that is empty, from the main page URL in the current application's
 * manifest.
 */
package com.pelmerio.j2ee.servlet.resources;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.resources.ResourcesRestFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;
import com.pelmerio.platform.PelmerioApplication;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public abstract class AbstractPelmerioResourcesServlet extends ServiceDispatcherServlet {
	private static final long serialVersionUID = 1L;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init runs first so that getServletConfig, used by initResourcesServiceFactory,
		// returns this config.
		super.init(config);
		
		// Generate a factory
		ResourcesRestFactory resFactory = createResourcesServiceFactory();
		
		// Initialize it
		initResourcesServiceFactory(resFactory);
		
		// Add it to the factories
		HttpServiceFactories factories = new HttpServiceFactories(new HttpServiceFactory[] {resFactory});
		setServiceFactories(factories);
	}
	
	protected abstract ResourcesRestFactory createResourcesServiceFactory();
	
	protected void initResourcesServiceFactory(ResourcesRestFactory resFactory) {
		// Read the default resource path
		String resourcePath = getInitParameter(getServletConfig(), "resource-path");
		if(StringUtil.isNotEmpty(resourcePath)) {
			resFactory.setResourcePath(resourcePath);
		}
		String welcomeFile = getInitParameter(getServletConfig(), "welcome-file");
		if(StringUtil.isNotEmpty(welcomeFile)) {
			resFactory.setWelcomeFile(welcomeFile);
		} else {
			// Otherwise, check the applicaton manifest
			PelmerioApplication app = PelmerioApplication.getUnchecked();
			// With no current application, the welcome file keeps the factory's default.
			if(app != null) {
				String mainPage = app.getManifest().getMainPageUrl();
				if(StringUtil.isNotEmpty(mainPage)) {
					resFactory.setWelcomeFile(mainPage);
				}
			}
		}
	}
}
