package com.pelmerio.j2ee.servlet.authentication.handler;

import javax.servlet.ServletException;

public interface AuthHandlerFactory {
	public static final String MODE_AUTO = "auto";
	public static final String MODE_BASIC = "basic";
	public static final String MODE_FORM = "form";
	public static final String MODE_OAUTH2 = "oauth2";
	
	/**
	 * Return the supported modes.
	 * @return the supported modes
	 * @throws ServletException in case of error
	 */
	public String[] getAuthModes() throws ServletException;

	/**
	 * Create the authentication handler matching that mode.
	 * @param mode the mode
	 * @return the new authentication handler
	 * @throws ServletException in case of error
	 */
	public AuthHandler getAuthHandler(String mode) throws ServletException;
}
