package com.pelmerio.platform.resources;

import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.resources.ResourcesRestFactory;

import java.io.InputStream;

/**
 * Serves the Pelmerio library files from the class path, under the given prefix.
 */
public class PelmerioLibsResourcesRestFactory extends ResourcesRestFactory {

	public PelmerioLibsResourcesRestFactory(HttpServerContext serverContext, String pathInfo, String prefix) {
		super(serverContext, pathInfo);
		setResourcePath(prefix);
	}

	@Override
	protected InputStream getResource(String path) {
		return getClass().getClassLoader().getResourceAsStream(path.substring(1));
	}
}
