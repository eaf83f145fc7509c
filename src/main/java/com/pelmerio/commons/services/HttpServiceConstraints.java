package com.pelmerio.commons.services;

import com.pelmerio.commons.security.acl.User;

/**
 * Decides who can access a URI.
 */
public interface HttpServiceConstraints {

	public boolean canAccess(String uri, User user);
}
