/*
 * Builds a PelmerioContext for each request from two things: the user that the authentication
 * service finds, and, when an "instance-finder" init parameter names a class, the instance id that
 * finder picks. init creates and initializes the finder once. doFilter pushes the context before
 * the rest of the chain runs and pops it afterwards, so code further down the chain on the same
 * thread can read it through PelmerioContext.
 */
package com.pelmerio.j2ee.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.ServletExceptionEx;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationService;
import com.pelmerio.j2ee.servlet.server.AbstractFilter;
import com.pelmerio.platform.PelmerioContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Sets the {@link PelmerioContext} of each request: the authenticated user and the instance
 * given by the "instance-finder" class, if any. Place it after the authentication filter.
 */
public class PelmerioContextFilter extends AbstractFilter {

	/**
	 * Null when no finder is configured; then every context gets a null instance id.
	 */
	private PelmerioJ2EEInstanceFinder instanceFinder;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String finder = getInitParameter(filterConfig, "instance-finder");
		if(StringUtil.isNotEmpty(finder)) {
			try {
				// A failed cast is caught here too, because ClassCastException is an Exception,
				// and is reported with the class name.
				instanceFinder = (PelmerioJ2EEInstanceFinder)Platform.createInstance(finder);
			} catch(Exception ex) {
				throw new ServletExceptionEx(ex,"Cannot create the instance finder {0}",finder);
			}
			// Called outside the try, so a ServletException from the finder's init is not wrapped
			// again.
			instanceFinder.init(filterConfig);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		User user = Platform.getService(AuthenticationService.class).getUser(httpRequest);
		String instanceId = instanceFinder!=null ? instanceFinder.findInstanceId(httpRequest, user) : null;
		PelmerioContext.push(new PelmerioContext(user, instanceId));
		try {
			chain.doFilter(request, response);
		} finally {
			// Runs in finally, so that an exception in the chain still restores the previous
			// context and closes any session opened while handling the request.
			PelmerioContext.pop();
		}
	}

	@Override
	public void destroy() {
	}
}
