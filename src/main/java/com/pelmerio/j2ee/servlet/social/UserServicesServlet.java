package com.pelmerio.j2ee.servlet.social;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;
import com.pelmerio.services.social.rest.UserRestFactory;

/**
 * Provide REST access to the User Services.
 * <p>
 * This consists of one <code>ServiceFactory</code>, mapped
 * in the servlet.
 */
public class UserServicesServlet extends ServiceDispatcherServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Exposes only the user REST service, through one factory under "users".
	 */
	public UserServicesServlet() {
		setServiceFactories(new HttpServiceFactories(new HttpServiceFactory[] {
			new UserRestFactory("users")
		}));
	}
}
