package com.pelmerio.j2ee.servlet.resources;

import com.pelmerio.commons.services.resources.ResourcesRestFactory;
import com.pelmerio.platform.resources.PelmerioLibsResourcesRestFactory;

public class PelmerioLibResourcesServlet extends AbstractPelmerioResourcesServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected ResourcesRestFactory createResourcesServiceFactory() {
		// Serves the Pelmerio library resources of the application context under "libs".
		return new PelmerioLibsResourcesRestFactory( getApplicationContext(), null, "libs" );
	}
}
