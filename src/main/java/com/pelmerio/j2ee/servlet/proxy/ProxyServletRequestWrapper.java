/*
 * Overrides the URL accessors of a request with the values of a Proxy, and each one falls back to
 * the wrapped request when its Proxy field is null. getRequestURL is rebuilt from the overridden
 * scheme, host, port and URI, so every part of it reflects the proxy.
 */
package com.pelmerio.j2ee.servlet.proxy;

import com.pelmerio.commons.util.PathUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ProxyServletRequestWrapper extends HttpServletRequestWrapper {
	
	private ProxyServletFilter.Proxy proxy;
	
	public ProxyServletRequestWrapper(HttpServletRequest request, ProxyServletFilter.Proxy proxy) {
		super(request);
		this.proxy = proxy;
	}

	public ProxyServletFilter.Proxy getProxy() {
		return proxy;
	}
	
	@Override
	public String getContextPath() {
		if(proxy.getContextPath()!=null) {
			return proxy.getContextPath();
		}
		return super.getContextPath();
	}

	@Override
	public String getRequestURI() {
		if(proxy.getContextPath()!=null) {
			// The public context path is joined with the unchanged servlet path and path info.
			return PathUtil.concat(proxy.getContextPath(),getServletPath(),getPathInfo());
		}
		return super.getRequestURI();
	}

	@Override
	public StringBuffer getRequestURL() {
		StringBuffer url = new StringBuffer();
		String scheme = getScheme();
        int port = getServerPort();
        // A negative port means it is unknown, and it is treated as 80 for the default-port test
        // below.
        if (port < 0)
            port = 80;
        url.append(scheme);
        url.append("://");
        url.append(getServerName());
        if ((scheme.equals("http") && port != 80) || (scheme.equals("https") && port != 443)) {
            url.append(':');
            url.append(getServerPort());
        }
        url.append(getRequestURI());
        return url;
	}

	@Override
	public String getScheme() {
		if(proxy.getScheme()!=null) {
			return proxy.getScheme();
		}
		return super.getScheme();
	}

	@Override
	public String getServerName() {
		if(proxy.getServerName()!=null) {
			return proxy.getServerName();
		}
		return super.getServerName();
	}

	@Override
	public int getServerPort() {
		if(proxy.getServerPort()!=null) {
			try {
				return Integer.parseInt(proxy.getServerPort());
			} catch(NumberFormatException ex) {
				// Not a port: the server's own is used
			}
		}
		return super.getServerPort();
	}
	
}
