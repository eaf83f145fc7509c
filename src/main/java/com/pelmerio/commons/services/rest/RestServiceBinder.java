package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;

/**
 * Binds a path ("*" = any one part) to a service.
 */
public abstract class RestServiceBinder {

	private String[] parts;

	public RestServiceBinder(String[] parts) {
		this.parts = parts;
	}

	/**
	 * True when the path parts match this binder's parts.
	 */
	public boolean matches(String[] path) {
		if(path.length!=parts.length) {
			return false;
		}
		for(int i=0; i<parts.length; i++) {
			if(!parts[i].equals("*") && !parts[i].equals(path[i])) {
				return false;
			}
		}
		return true;
	}

	public abstract HttpService createService(HttpServiceContext context, String[] parts);
}
