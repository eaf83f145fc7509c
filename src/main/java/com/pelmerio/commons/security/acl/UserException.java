/*
 * Checked failure of a user directory whose type marks a rejected login, LOGIN_FAILED being the
 * only kind.
 */
package com.pelmerio.commons.security.acl;

/**
 * Failure of a user directory.
 */
public class UserException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Type {
		LOGIN_FAILED
	}

	private final Type type;

	public UserException(Type type, String msg) {
		super(msg);
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
