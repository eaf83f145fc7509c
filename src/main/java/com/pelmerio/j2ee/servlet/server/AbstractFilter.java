/*
 * Base for servlet filters that reads filter init parameters through
 * ParameterProcessor.processProperties and can turn a throwable into an HTTP error response by
 * wrapping the request in a service context.
 */
package com.pelmerio.j2ee.servlet.server;

import com.pelmerio.commons.httpclnt.HttpBase;
import com.pelmerio.commons.util.ParameterProcessor;
import com.pelmerio.j2ee.servlet.server.http.ServletHttpServerContext;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class to use in filters.
 *
 */
public abstract class AbstractFilter extends HttpBase implements Filter {
    public AbstractFilter() {
        super();
    }
    
    public String getInitParameter(FilterConfig filterConfig, String key) {
        return ParameterProcessor.processProperties(filterConfig.getInitParameter(key));
    }

    /**
     * Builds a ServletServiceContext around the request and response, keyed by the request URI,
     * and lets it emit the exception; the finally block closes the context even when emitting
     * throws.
     */
    public void emitException(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Throwable ex) throws IOException {
        ServletHttpServerContext applicationContext = new ServletHttpServerContext(httpRequest.getServletContext());
        String uri = httpRequest.getRequestURI();
        ServletServiceContext ctx = new ServletServiceContext(applicationContext,uri,httpRequest,httpResponse);
        try {
            ctx.emitException(ex);
        } finally {
            ctx.close();
        }
    }
}
