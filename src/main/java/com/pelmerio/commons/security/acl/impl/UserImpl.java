/*
 * Holds a user's id, common name, roles and groups, and answers the User checks by exact lookups;
 * the id also serves as the dn, and an id equal to "anonymous" in any letter case marks the
 * anonymous user.
 */
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.User;

import java.util.Arrays;

/**
 * A user whose dn is its id; the id "anonymous" is the anonymous user.
 */
public class UserImpl implements User {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String cn;
	private final String[] roles;
	private final String[] groups;

	public UserImpl(String id, String cn, String[] roles, String[] groups) {
		this.id = id;
		this.cn = cn;
		// A null roles or groups array becomes an empty one, so hasRole and hasGroup return false
		// instead of throwing.
		this.roles = roles!=null ? roles : new String[0];
		this.groups = groups!=null ? groups : new String[0];
	}

	@Override
	public boolean isAnonymous() {
		return "anonymous".equalsIgnoreCase(id);
	}

	@Override
	public boolean hasUserId(String userId) {
		// Compares case-sensitively, unlike isAnonymous: id "Anonymous" passes isAnonymous but
		// fails hasUserId("anonymous").
		return id.equals(userId);
	}

	@Override
	public boolean hasRole(String role) {
		return Arrays.asList(roles).contains(role);
	}

	@Override
	public boolean hasGroup(String group) {
		return Arrays.asList(groups).contains(group);
	}

	@Override
	public String getCn() {
		return cn;
	}

	@Override
	public String getDn() {
		return id;
	}
}
