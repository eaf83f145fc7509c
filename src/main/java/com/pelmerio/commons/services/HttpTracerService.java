package com.pelmerio.commons.services;

/**
 * Optional service that traces the requests.
 */
public interface HttpTracerService {

	public void installTracer(HttpServiceContext ctx);
}
