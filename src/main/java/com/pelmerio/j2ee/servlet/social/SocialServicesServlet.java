package com.pelmerio.j2ee.servlet.social;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;
import com.pelmerio.services.social.rest.PreferencesRestFactory;
import com.pelmerio.services.social.rest.UserRestFactory;

/**
 * Provide REST access to the Social Services.
 * <p>
 * This consists of several <code>ServiceFactory</code>, each mapped
 * in the servlet.
 */
public class SocialServicesServlet extends ServiceDispatcherServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * One servlet dispatching to both the "users" and "preferences" factories, which the user and
	 * preferences servlets expose separately.
	 */
	public SocialServicesServlet() {
		setServiceFactories(new HttpServiceFactories(new HttpServiceFactory[] {
			new UserRestFactory("users"),
			new PreferencesRestFactory("preferences")
		}));
	}
}
