/*
 * Base for servlet context listeners that reads context init parameters through
 * ParameterProcessor.processProperties, so subclasses get each value after that processing rather
 * than raw.
 */
package com.pelmerio.j2ee.servlet.server;

import com.pelmerio.commons.util.ParameterProcessor;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextListener;

/**
 * Base class to use in the web application context listeners.
 *
 */
public abstract class AbstractContextListener implements ServletContextListener {
    public AbstractContextListener() {
        super();
    }

    public String getInitParameter(ServletContext servletContext, String key) {
        return ParameterProcessor.processProperties(servletContext.getInitParameter(key));
    }
}
