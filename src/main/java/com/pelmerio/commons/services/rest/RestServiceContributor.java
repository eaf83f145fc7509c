package com.pelmerio.commons.services.rest;

import java.util.List;

/**
 * Adds binders to a REST factory.
 */
public abstract class RestServiceContributor {

	public abstract void contribute(List<RestServiceBinder> binders);
}
