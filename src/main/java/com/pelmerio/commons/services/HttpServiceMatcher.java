package com.pelmerio.commons.services;

/**
 * A matched URI, able to create the service that handles it.
 */
public abstract class HttpServiceMatcher {

	public abstract HttpService createService(HttpServiceContext ctx);
}
