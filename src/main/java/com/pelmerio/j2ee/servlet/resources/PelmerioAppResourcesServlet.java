package com.pelmerio.j2ee.servlet.resources;

import com.pelmerio.commons.services.resources.ResourcesRestFactory;

/**
 * REST access to the resources of an application, referencing the current Pelmerio application.
 */
public class PelmerioAppResourcesServlet extends AbstractPelmerioResourcesServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set in the constructor so it is in place before init builds the factory.
	 */
	public PelmerioAppResourcesServlet() {
		setUseServletpath(true);
	}

	@Override
	protected ResourcesRestFactory createResourcesServiceFactory() {
		// Serves the resources of the current application context.
		return new ResourcesRestFactory( getApplicationContext(), null );
	}
}
