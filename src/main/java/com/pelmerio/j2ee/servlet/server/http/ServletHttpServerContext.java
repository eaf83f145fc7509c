/*
 * Adapts a ServletContext to HttpServerContext by passing resource lookups to it with the path
 * unchanged; a missing resource gives the servlet context's null.
 */
package com.pelmerio.j2ee.servlet.server.http;

import com.pelmerio.commons.services.HttpServerContext;

import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Server context of a servlet application.
 */
public class ServletHttpServerContext implements HttpServerContext {

	private ServletContext servletContext;

	public ServletHttpServerContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		return servletContext.getResourceAsStream(path);
	}
}
