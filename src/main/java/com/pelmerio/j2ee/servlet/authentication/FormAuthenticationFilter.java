/*
 * Form authentication filter whose createHandlers returns a one-element array holding a
 * FormAuthHandler, so its only authentication handler is the form handler.
 */
package com.pelmerio.j2ee.servlet.authentication;

import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandler;
import com.pelmerio.j2ee.servlet.authentication.handler.FormAuthHandler;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Form authentication filter.
 */
public class FormAuthenticationFilter extends AuthenticationFilter {

    public FormAuthenticationFilter() {
    }

    @Override
	protected AuthHandler[] createHandlers(FilterConfig filterConfig) throws ServletException {
		return new AuthHandler[] { 
			new FormAuthHandler(), 
		};
	}
}
