package com.pelmerio.commons.security.acl;

/**
 * The user directory.
 */
public interface UserService {

	/**
	 * The user with this login id, or null when unknown.
	 */
	public User findUserByLoginId(String loginId) throws UserException;

	public UserAuthenticator getAuthenticator() throws UserException;
}
