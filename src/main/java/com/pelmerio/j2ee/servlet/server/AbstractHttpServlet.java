/*
 * Base for HTTP servlets that reads servlet init parameters through
 * ParameterProcessor.processProperties, so subclasses get each value after that processing rather
 * than raw.
 */
package com.pelmerio.j2ee.servlet.server;

import com.pelmerio.commons.util.ParameterProcessor;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;

/**
 * Base class to use in Http servlets.
 *
 */
public abstract class AbstractHttpServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    public AbstractHttpServlet() {
        super();
    }

    public String getInitParameter(ServletConfig servletConfig, String key) {
        return ParameterProcessor.processProperties(servletConfig.getInitParameter(key));
    }
}
