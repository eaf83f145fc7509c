package com.pelmerio.commons.security.acl;

/**
 * Checks user passwords.
 */
public interface UserAuthenticator {

	/**
	 * Returns the dn of the user, or throws a LOGIN_FAILED UserException.
	 */
	public String authenticate(String userName, String password) throws UserException;
}
