package com.pelmerio.j2ee.authentication.oauth2;

import com.pelmerio.j2ee.servlet.authentication.handler.OAuth2Handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Performs the OAuth2 HTTP requests with the OAuth provider.
 */
public abstract class OAuth20Dance {

	/**
	 * Gets a new token from the refresh token of an expired one; a ServletException means the
	 * token cannot be refreshed.
	 */
	public abstract OAuth2Handler.OAuthTokenWithUserDn refreshToken(HttpServletRequest request, HttpServletResponse response, OAuth2Handler.OAuthTokenWithUserDn token) throws ServletException, IOException;
}
