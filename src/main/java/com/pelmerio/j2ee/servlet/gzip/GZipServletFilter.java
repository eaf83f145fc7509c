/*
 * Gunzips request bodies and wraps responses for compression around the filter chain. init reads
 * two switches. doFilter wraps the request when Content-Encoding names gzip. It wraps the response
 * only when the client's Accept-Encoding names gzip and shouldCompress accepts the request path.
 * The chain then runs with the resulting objects, and finish is called on the response wrapper
 * afterwards. The create methods and both path checks are protected, so subclasses can replace the
 * wrappers or the path rule.
 */
package com.pelmerio.j2ee.servlet.gzip;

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

public class GZipServletFilter extends AbstractFilter {
	
	private boolean handleRequestGzip;
	private boolean handleResponseGzip;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Only a value equal to the string false under StringUtil.equals disables a side.
		this.handleRequestGzip = !StringUtil.equals(getInitParameter(filterConfig, "handleRequest"),"false");
		this.handleResponseGzip = !StringUtil.equals(getInitParameter(filterConfig, "handleResponse"),"false");
	}
	
	@Override
	public void destroy() {
	}
	
	protected boolean handleRequestGzip() {
		return handleRequestGzip;
	}
	
	protected boolean handleResponseGzip() {
		return handleResponseGzip;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		ServletResponse currentResponse = response;
		
		// If necessary, update the request
		if( handleRequestGzip() && GZipServletRequestWrapper.isRequestGzipEncoded(httpRequest) ) {
			httpRequest = createGZipRequestWrapper(httpRequest,(HttpServletResponse)currentResponse);
		}
		// If necessary, update the response (and finalize it at the end)
		if( handleResponseGzip() && GZipServletRequestWrapper.isRequestAcceptGZip(httpRequest) && shouldCompress(httpRequest)) {
			// The Accept-Encoding check above reads from the possibly wrapped request, whose
			// headers HttpServletRequestWrapper takes from the original.
			currentResponse = createGZipResponseWrapper(httpRequest,(HttpServletResponse)currentResponse);
		}
		
		chain.doFilter(httpRequest, currentResponse);

        if( currentResponse instanceof GZipServletResponseWrapper ) {
        	((GZipServletResponseWrapper)currentResponse).finish();
        }
	}

	protected GZipServletRequestWrapper createGZipRequestWrapper(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		return new GZipServletRequestWrapper(httpRequest, httpResponse);
	}

	protected GZipServletResponseWrapper createGZipResponseWrapper(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		return new GZipServletResponseWrapper(httpRequest, httpResponse);
	}
	
	protected boolean shouldCompress(HttpServletRequest httpRequest) {
		// Check with the extension
		String path = httpRequest.getPathInfo();
		// Path info is preferred and the servlet path is the fallback; when both are empty, the
		// response is compressed.
		if( StringUtil.isEmpty(path) ) {
			path = httpRequest.getServletPath();
		}
		if( !StringUtil.isEmpty(path) ) {
			if( !shouldCompressExtension(path) ) {
				return false;
			}
		}
		return true;
	}
	protected boolean shouldCompressExtension(String path) {
		// This is a case-sensitive suffix test: /img/logo.png is skipped, but /img/logo.PNG is
		// compressed.
		if( path.endsWith(".png") || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".zip") || path.endsWith(".rar") || path.endsWith(".jar") ) {
			return false;
		}
		return true;
	}

}
