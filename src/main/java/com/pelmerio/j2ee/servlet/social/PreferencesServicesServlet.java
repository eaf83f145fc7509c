/*
 * Dispatcher servlet whose only service factory is a PreferencesRestFactory built with
 * "preferences" in the constructor, so each request is routed to that factory.
 */
package com.pelmerio.j2ee.servlet.social;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;
import com.pelmerio.services.social.rest.PreferencesRestFactory;

public class PreferencesServicesServlet extends ServiceDispatcherServlet {
	private static final long serialVersionUID = 1L;
	
	public PreferencesServicesServlet() {
		setServiceFactories(new HttpServiceFactories(new HttpServiceFactory[] {
				new PreferencesRestFactory("preferences")
			}));
	}
}
