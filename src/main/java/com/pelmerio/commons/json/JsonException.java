/*
 * JSON failure; msg is a pattern with {0}-style placeholders filled from params.
 */
package com.pelmerio.commons.json;

import com.pelmerio.commons.util.AbstractException;

/**
 * JSON processing or JSON service failure.
 */
public class JsonException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public JsonException(Throwable next, String msg, Object... params) {
		super(next, msg, params);
	}
}
