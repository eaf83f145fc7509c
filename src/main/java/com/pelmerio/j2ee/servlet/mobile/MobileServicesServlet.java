package com.pelmerio.j2ee.servlet.mobile;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.j2ee.services.mobile.MobileRestServiceFactory;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;

/**
 * Provide REST access to the Mobile Services.
 * <p>
 * This consists of one <code>ServiceFactory</code>.
 */
public class MobileServicesServlet extends ServiceDispatcherServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Exposes the mobile REST services through a single factory created with an empty path.
	 */
	public MobileServicesServlet() {
		setServiceFactories(new HttpServiceFactories(new HttpServiceFactory[] {
			new MobileRestServiceFactory("")
		}));
	}
}
