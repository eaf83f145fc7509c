package com.pelmerio.j2ee.application.instance;

import com.pelmerio.commons.security.acl.User;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Read the instance ID from the URL using the <code>instance</code> parameter.
 */
public class UrlParamInstanceFinder extends AbstractInstanceFinder {
	
	/**
	 * The parameter used to define the instance.
	 */
	public static final String INSTANCE_PARAM = "instance";
	
	
	/**
	 * Constructor.
	 */
	public UrlParamInstanceFinder() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelmerio.platform.auth.PelmerioInstanceFinder#findInstanceId(javax.servlet.http.HttpServletRequest, com.pelmerio.commons.security.acl.User)
	 */
	@Override
	public String findInstanceId(HttpServletRequest request, User user) throws ServletException {
		// Null when the request has no "instance" parameter. The user is not used to pick the
		// instance.
		return request.getParameter(INSTANCE_PARAM);
	}

}
