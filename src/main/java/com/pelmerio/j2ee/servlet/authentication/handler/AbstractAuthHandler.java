/*
 * Base class for authentication handlers. init stores the owning AuthenticationFilter, and the
 * helper methods forward to that filter for the default provider, forced-login and
 * should-authenticate checks, the authentication and user services, and credential checking. The
 * defaults report the handler as enabled, willing to handle authentication for every request, and
 * not taking over any request in processRequest. Every helper dereferences the stored filter, so
 * init must run before any of them.
 */
package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationService;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractAuthHandler implements AuthHandler {
	public static final String LOGIN_PARAM = "_login";

	private AuthenticationFilter filter;

	public AuthenticationFilter getFilter() {
		return filter;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void init(AuthenticationFilter filter, FilterConfig filterConfig)
			throws ServletException {
		// Kept for the helpers below; until init runs, this field is null and every delegating
		// call fails with a NullPointerException.
		this.filter = filter;
	}

	@Override
	public void destroy() {
		// nothing
	}
	
	/**
	 * Returning false lets the filter chain go on, because the interface treats true as a request
	 * to stop the chain.
	 */
	@Override
	public boolean processRequest(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse)
			throws IOException, ServletException {
		// The url/request is not handled by this one
		return false;
	}

	@Override
	public boolean shouldHandleAuthentication(HttpServletRequest httpRequest) throws ServletException {
		return true;
	}
	
	
	
	
	
	
	// ==========================================================
	// Internal methods
	// ==========================================================

	protected String getDefaultProvider() {
		// Pure delegation: the filter owns this configuration, so handlers share one source of
		// settings.
		return getFilter().getDefaultProvider();
	}
	
	protected boolean isForceLogin(HttpServletRequest httpRequest) {
		return getFilter().isForceLogin(httpRequest);
	}
	
	protected boolean shouldAuthenticate(HttpServletRequest httpRequest) {
		return getFilter().shouldAuthenticate(httpRequest);
	}
	
	public AuthenticationService getAuthenticationService() {
		return getFilter().getAuthenticationService();
	}
	
	public UserService getUserService() {
		return getFilter().getUserService();
	}

	public String authenticateUser(HttpServletRequest httpRequest,String userName, String password) {
		return getFilter().authenticateUser(httpRequest, userName, password);
	}
}
