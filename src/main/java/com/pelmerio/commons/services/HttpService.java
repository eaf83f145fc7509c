package com.pelmerio.commons.services;

/**
 * A service handling one request.
 */
public abstract class HttpService {

	public abstract void service(HttpServiceContext context) throws Exception;
}
