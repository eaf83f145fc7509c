package com.pelmerio.j2ee.servlet.authentication;

import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandler;
import com.pelmerio.j2ee.servlet.authentication.handler.BasicAuthHandler;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Basic authentication filter.
 * <p>
 * In basic authentication, the filter returns a WWW-Authenticate header to request credentials and 
 * expect credentials in an Authorization header.<br>
 * The returned code is 401 for unauthenticated users. 
 * </p>
 */
public class BasicAuthenticationFilter extends AuthenticationFilter {

    public BasicAuthenticationFilter() {
    }

    @Override
	protected AuthHandler[] createHandlers(FilterConfig filterConfig) throws ServletException {
		return new AuthHandler[] { 
			new BasicAuthHandler()
		};
	}
}
