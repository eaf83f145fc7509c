package com.pelmerio.commons.services;

import java.io.InputStream;

/**
 * The server (application) the services run in.
 */
public interface HttpServerContext {

	/**
	 * A file of the application ("/" separated path), or null when it does not exist.
	 */
	public InputStream getResourceAsStream(String path);
}
