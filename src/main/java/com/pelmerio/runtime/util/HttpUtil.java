package com.pelmerio.runtime.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Request URL helpers. Everything is read through the request API, so the values of a
 * request wrapper (a proxy for instance) apply.
 */
public class HttpUtil {

	/**
	 * Returns scheme://host[:port], without the port when it is the scheme's default.
	 */
	public static String getServerUrl(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		StringBuilder b = new StringBuilder(scheme).append("://").append(request.getServerName());
		if(port>0 && !(port==80 && "http".equals(scheme)) && !(port==443 && "https".equals(scheme))) {
			b.append(':').append(port);
		}
		return b.toString();
	}

	/**
	 * Returns the URL that the request paths (request URI, servlet path) are relative to: the server URL.
	 */
	public static String getBaseUrl(HttpServletRequest request) {
		return getServerUrl(request);
	}

	/**
	 * Returns the server URL followed by the context path.
	 */
	public static String getContextUrl(HttpServletRequest request) {
		return getServerUrl(request)+request.getContextPath();
	}

	/**
	 * Returns the full request URL, with its query string.
	 */
	public static String getRequestUrl(HttpServletRequest request) {
		return getRequestUrl(request, true);
	}

	public static String getRequestUrl(HttpServletRequest request, boolean withQuery) {
		StringBuffer b = request.getRequestURL();
		String qs = request.getQueryString();
		if(withQuery && qs!=null) {
			b.append('?').append(qs);
		}
		return b.toString();
	}
}
