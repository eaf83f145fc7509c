/*
 * Mail failure; msg is a pattern with {0}-style placeholders filled from params.
 */
package com.pelmerio.commons.mail;

import com.pelmerio.commons.util.AbstractException;

/**
 * Mail sending failure.
 */
public class MailException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public MailException(Throwable next, String msg, Object... params) {
		super(next, msg, params);
	}
}
