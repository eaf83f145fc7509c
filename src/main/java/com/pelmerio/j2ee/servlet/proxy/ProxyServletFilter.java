/*
 * Lets an application behind a reverse proxy see requests the way the client addressed them. For
 * each request, getProxyInfo merges the X-Forwarded-Proto, X-Forwarded-Port and X-Forwarded-Path
 * headers with the init-parameter defaults into a Proxy. When a Proxy is produced, the request and
 * response are wrapped so that URL parts and redirects use the public values before the chain
 * continues. Subclasses can swap in their own wrappers through the two create methods.
 */
package com.pelmerio.j2ee.servlet.proxy;

import com.pelmerio.commons.util.PathUtil;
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

public class ProxyServletFilter extends AbstractFilter {
	
	/**
	 * Holds the public scheme, host, port and context path. Any field may be null, in which case
	 * the request wrapper falls back to the container's own value for that part.
	 */
	public static class Proxy {
		private String scheme;
		private String serverName;
		private String serverPort;
		private String contextPath;
		
		public Proxy(String scheme, String serverName, String serverPort, String contextPath) {
			super();
			this.scheme = scheme;
			this.serverName = serverName;
			this.serverPort = serverPort;
			this.contextPath = contextPath;
		}
		
		public String getScheme() {
			return scheme;
		}
		public String getServerName() {
			return serverName;
		}
		public String getServerPort() {
			return serverPort;
		}
		public String getContextPath() {
			return contextPath;
		}

	}

	private boolean enabled;
	
	private String scheme;
	private String serverName;
	private String serverPort;
	private String contextPath;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Only the literal "false" disables the filter; a missing or different value leaves it on.
		this.enabled = !StringUtil.equals(getInitParameter(filterConfig, "enabled"),"false");
		this.scheme = getInitParameter(filterConfig, "scheme");
		this.serverName = getInitParameter(filterConfig, "serverName");
		this.serverPort = getInitParameter(filterConfig, "serverPort");
		this.contextPath = getInitParameter(filterConfig, "contextPath");
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if(enabled) {
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			Proxy proxy = getProxyInfo(httpRequest);
			if(proxy!=null) {
				HttpServletResponse httpResponse = (HttpServletResponse)response;
				ProxyServletRequestWrapper proxyRequest = createRequestWrapper(httpRequest,proxy);
				// The response wrapper gets the wrapped request, so redirects are resolved against
				// the public URL parts.
				ProxyServletResponseWrapper proxyResponse = createResponseWrapper(proxyRequest,httpResponse);
				chain.doFilter(proxyRequest, proxyResponse);
				// Returns so that the chain runs only once, with the wrapped pair.
				return;
			}
		}
		chain.doFilter(request, response);
	}

	protected ProxyServletRequestWrapper createRequestWrapper(HttpServletRequest httpRequest, Proxy proxy) throws ServletException {
		return new ProxyServletRequestWrapper(httpRequest,proxy);
	}
	protected ProxyServletResponseWrapper createResponseWrapper(ProxyServletRequestWrapper proxyRequest, HttpServletResponse httpResponse) throws ServletException {
		return new ProxyServletResponseWrapper(proxyRequest,httpResponse);
	}
	
	protected Proxy getProxyInfo(HttpServletRequest httpRequest) {
		String scheme = httpRequest.getHeader("X-Forwarded-Proto");
		if(scheme==null) {
			scheme = this.scheme;
		}
		
		// The host never comes from a header, only from the serverName init parameter.
		String serverName = this.serverName;
		
		// An empty port header counts as absent here, whereas the scheme header above is replaced
		// only when it is null.
		String serverPort = httpRequest.getHeader("X-Forwarded-Port");
		if(StringUtil.isEmpty(serverPort)) {
			serverPort = this.serverPort;
		}
		
		String contextPath = httpRequest.getHeader("X-Forwarded-Path");
		if(StringUtil.isEmpty(contextPath)) {
			contextPath = PathUtil.addLeadingSep(this.contextPath);
		}
		
		// One non-empty value is enough to build a Proxy. Null means nothing is known, and the
		// request passes through unwrapped.
		if( 	StringUtil.isNotEmpty(scheme) ||
				StringUtil.isNotEmpty(serverName) ||
				StringUtil.isNotEmpty(serverPort) ||
				StringUtil.isNotEmpty(contextPath)) {
			return new Proxy(scheme,serverName,serverPort,contextPath);
		}
		return null;
	}
}
