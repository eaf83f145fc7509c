package com.pelmerio.j2ee.application.instance;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.j2ee.servlet.ServletExceptionEx;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Read the instance ID from the URL.
 * <p>
 * This implementation looks for an instance ID enclosed in "/[[" and "]]" within the request URI.
 * The {@link UrlParamInstanceFinder} provides a simpler way to pass the instance ID.
 * </p>
 */
@Deprecated
public class UrlInstanceFinder extends AbstractInstanceFinder {
	
	/**
	 * The parameter used to define the instance.
	 */
	public static final String INSTANCE_PARAM = "instance";
	
	public UrlInstanceFinder() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelmerio.platform.auth.PelmerioInstanceFinder#findInstanceId(javax.servlet.http.HttpServletRequest, com.pelmerio.commons.security.acl.User)
	 */
	@Override
	public String findInstanceId(HttpServletRequest request, User user) throws ServletException {
		String uri = request.getRequestURI();
		// The ID sits between "/[[" and the next "]]". For example, "/app/[[my%20db]]/x" gives "my
		// db", and "/[[]]" gives an empty ID.
		int startInstance = uri.indexOf("/[[");
		if(startInstance>=0) {
			int endInstance = uri.indexOf("]]",startInstance);
			if(endInstance>startInstance) {
				// The +3 skips the "/[[" marker. The "]]" search starts at that marker, so the end
				// index is always at least startInstance+3.
				String s = uri.substring(startInstance+3,endInstance);
				try {
					return URLDecoder.decode(s,"utf-8");
				} catch(UnsupportedEncodingException ex) {
					throw new ServletExceptionEx(ex);
				}
			}
		}
		// Null when there is no "/[[" or no closing "]]" after it.
		return null;
	}

}
