/*
 * Value holder that ties a service factory to its id, display name, description, tag and the path
 * of its OpenAPI definition; the constructor stores each value as given, with no checks or copies.
 */
package com.pelmerio.commons.services.impl;

import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.HttpServiceFactory;

/**
 * Description of a service, with the path of its OpenAPI definition.
 */
public class PelmerioHttpServiceDescription implements HttpServiceDescription {

	private HttpServiceFactory factory;
	private String id;
	private String name;
	private String description;
	private String tag;
	private String openApiPath;

	public PelmerioHttpServiceDescription(HttpServiceFactory factory, String id, String name, String description, String tag, String openApiPath) {
		this.factory = factory;
		this.id = id;
		this.name = name;
		this.description = description;
		this.tag = tag;
		this.openApiPath = openApiPath;
	}
}
