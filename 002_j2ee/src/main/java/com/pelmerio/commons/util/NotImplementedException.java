package com.pelmerio.commons.util;

/**
 * Thrown by code that is not implemented.
 */
public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("Not implemented");
	}
}
