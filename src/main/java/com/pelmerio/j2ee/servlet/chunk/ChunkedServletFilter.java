/*
 * Decodes chunked request bodies and wraps responses around the filter chain, with each side
 * switched by its own init parameter. init stores the two flags, and doFilter reads them through
 * overridable getters. doFilter swaps in a request wrapper only when the Transfer-Encoding header
 * names chunked, and always swaps in a response wrapper while response handling is on. It then
 * runs the chain with the resulting objects and calls finish on the response wrapper. The two
 * create methods are the points where subclasses supply other wrappers.
 */
package com.pelmerio.j2ee.servlet.chunk;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.server.AbstractFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChunkedServletFilter extends AbstractFilter {
	
	private boolean handleRequestChunked;
	private boolean handleResponseChunked;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// A parameter equal to the string false, as judged by StringUtil.equals, turns that side
		// off; any other value leaves it on.
		this.handleRequestChunked = !StringUtil.equals(getInitParameter(filterConfig, "handleRequest"),"false");
		this.handleResponseChunked = !StringUtil.equals(getInitParameter(filterConfig, "handleResponse"),"false");
	}
	
	@Override
	public void destroy() {
	}
	
	protected boolean handleRequestChunked() {
		return handleRequestChunked;
	}
	
	protected boolean handleResponseChunked() {
		return handleResponseChunked;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The cast assumes an HTTP container, so a request that is not an HttpServletRequest
		// throws ClassCastException here.
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		ServletResponse currentResponse = response;
		
		// If necessary, update the request
		if( handleRequestChunked() && ChunkedServletRequestWrapper.isRequestChunked(httpRequest) ) {
			httpRequest = createChunkedRequestWrapper(httpRequest,(HttpServletResponse)currentResponse);
		}
		// If necessary, update the response (and finalize it at the end)
		if( handleResponseChunked() ) {
			currentResponse = createChunkedResponseWrapper(httpRequest,(HttpServletResponse)currentResponse);
		}
		
		chain.doFilter(httpRequest, currentResponse);

        // finish runs only after the chain returns normally; an exception from the chain
        // propagates before this point is reached.
        if( currentResponse instanceof ChunkedServletResponseWrapper ) {
        	((ChunkedServletResponseWrapper)currentResponse).finish();
        }
	}

	protected ChunkedServletRequestWrapper createChunkedRequestWrapper(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		return new ChunkedServletRequestWrapper(httpRequest);
	}

	protected ChunkedServletResponseWrapper createChunkedResponseWrapper(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		return new ChunkedServletResponseWrapper(httpResponse);
	}
	
}
