/*
 * Turns relative redirect locations into absolute URLs built from HttpUtil.getBaseUrl on the
 * proxied request, so the redirect target is formed from the proxy's scheme, host and port.
 */
package com.pelmerio.j2ee.servlet.proxy;

import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.UrlUtil;
import com.pelmerio.runtime.util.HttpUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ProxyServletResponseWrapper extends HttpServletResponseWrapper {
	
	private ProxyServletRequestWrapper request;
	
	public ProxyServletResponseWrapper(ProxyServletRequestWrapper request, HttpServletResponse response) {
		super(response);
		this.request = request;
	}
	
	public ProxyServletRequestWrapper getProxyRequest() {
		return request;
	}
	
	@Override
	public void sendRedirect(String location) throws IOException {
		String redirect = location;
		// Absolute locations are passed on unchanged.
		if(!UrlUtil.isAbsoluteUrl(location)) {
			// Relative to the server: the location holds the context path
			if(location.startsWith("/")) {
				redirect = PathUtil.concat(HttpUtil.getBaseUrl(request),location);
			} else {
				// Relative to current position: the folder of the request URI
				String uri = request.getRequestURI();
				// The folder keeps its trailing slash: the URI "/shop/a/b" gives "/shop/a/", and
				// the location is appended after it.
				redirect = PathUtil.concat(HttpUtil.getBaseUrl(request),uri.substring(0,uri.lastIndexOf('/')+1),location);
			}
		}
		super.sendRedirect(redirect);
	}

}
