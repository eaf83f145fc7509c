package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Autologon authentication.
 * This handler automatically logs the user as the configured user. 
 * 
 * Of course, this authentication must be used with care - typically
 * only in development or test environments.
 */
public class AutoAuthHandler extends AbstractAuthHandler {

	public static class AutoAuthenticator extends HttpClient.Authenticator {
		private String userName;
		
		public AutoAuthenticator(String userName) {
			this.userName = userName;
		}
		
		public String getUserName() {
			return userName;
		}
	}
	

	private String userName;

	public AutoAuthHandler() {
	}
	
	@Override
	public boolean isEnabled() {
		// We only accept this filter if we run in a development environment
        return Platform.isDevelopment();
	}

	
	@Override
	public void init(AuthenticationFilter filter, FilterConfig filterConfig) throws ServletException {
		super.init(filter, filterConfig);
		
		String userName = filterConfig.getInitParameter("auto-user");
		if(StringUtil.isNotEmpty(userName)) {
			this.userName = userName;
		}
	}

	
	@Override
	public String getUserLoginid(HttpClient.Authenticator authenticator) {
		return ((AutoAuthenticator)authenticator).getUserName();
	}

	@Override
	public boolean hasAuthenticationInfo(HttpServletRequest httpRequest) throws ServletException {
		return StringUtil.isNotEmpty(userName);
	}

	
	@Override
	public HttpClient.Authenticator readAuthentication(HttpServletRequest httpRequest,HttpServletResponse httpResponse) throws IOException, ServletException {
		return new AutoAuthenticator(userName);
	}

	@Override
	public boolean authenticate(HttpServletRequest httpRequest,HttpServletResponse httpResponse, String redirectUrl) throws IOException, ServletException {
		return true;
	}

	@Override
	public void unauthenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
		// Nothing to do
	}

}
