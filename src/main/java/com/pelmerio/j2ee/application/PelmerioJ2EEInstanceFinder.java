package com.pelmerio.j2ee.application;

import com.pelmerio.commons.security.acl.User;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds the instance a request works on.
 */
public interface PelmerioJ2EEInstanceFinder {

	/**
	 * Called once, with the configuration of the filter that uses the finder.
	 */
	public void init(FilterConfig config) throws ServletException;

	/**
	 * Returns the instance id of the request, or null.
	 */
	public String findInstanceId(HttpServletRequest request, User user) throws ServletException;
}
