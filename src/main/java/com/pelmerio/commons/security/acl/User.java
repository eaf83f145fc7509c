/*
 * User identity and membership checks; ANONYMOUS_USER is one shared instance for callers without a
 * login.
 */
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.security.acl.impl.UserImpl;

import java.io.Serializable;

/**
 * A user, with its roles and groups.
 */
public interface User extends Serializable {

	public static final User ANONYMOUS_USER = new UserImpl("anonymous", "Anonymous", null, null);

	public boolean isAnonymous();

	public boolean hasUserId(String userId);

	public boolean hasRole(String role);

	public boolean hasGroup(String group);

	public String getCn();

	public String getDn();
}
