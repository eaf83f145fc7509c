package com.pelmerio.commons.services;

/**
 * Creates the services for the URIs it knows.
 */
public interface HttpServiceFactory {

	/**
	 * Returns a matcher for the URI, or null when this factory does not serve it.
	 */
	public HttpServiceMatcher match(String uri);
}
