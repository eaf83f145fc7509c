package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Base64Util;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationService;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Basic authentication handler.
 * 
 * In basic authentication, the handler returns a WWW-Authenticate header to request credentials and 
 * expect credentials in an Authorization header.
 * The returned code is 401 for unauthenticated users. 
 */
public class BasicAuthHandler extends AbstractAuthHandler {

    public static final String BASICAUTH_LOGINID = "_dwo_basicauth_loginid";
    public static final String BASICAUTH_USERDN = "_dwo_basicauth_userdn";
    public static final String BASICAUTH_PASSWORD = "_dwo_basicauth_password";

	private String realm;

	public BasicAuthHandler() {
	}

	@Override
	public void init(AuthenticationFilter filter, FilterConfig filterConfig) throws ServletException {
		super.init(filter, filterConfig);
		
		String realm = filterConfig.getInitParameter("realm");
		if(StringUtil.isNotEmpty(realm)) {
			this.realm = realm;
		} else {
			this.realm = "Pelmerio";
		}
	}
	
	
	@Override
	public void unauthenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
		// Nothing specific to do in this case - typically the client still holds 
		// the credential on its side
	}

	@Override
	public String getUserLoginid(HttpClient.Authenticator authenticator) {
		return ((HttpClient.BasicAuthenticator)authenticator).getUserName();
	}

	@Override
	public boolean hasAuthenticationInfo(HttpServletRequest httpRequest) throws ServletException {
		// Get the authorization header
        String credentials = httpRequest.getHeader("Authorization");
        return StringUtil.isNotEmpty(credentials);
	}

	@Override
	public HttpClient.Authenticator readAuthentication(HttpServletRequest httpRequest,HttpServletResponse httpResponse) throws IOException, ServletException {
		AuthenticationService svc = getAuthenticationService();
		HttpSession session = httpRequest.getSession(svc.useSessionCache());
		HttpClient.BasicAuthenticator credentials = null;


		// Get the user that is currently logged in
		String userLoggedIn = getSavedLoginId(httpRequest);
		String userName = null;
		
		// Check the authorization header
        String authHeaderB64 = httpRequest.getHeader("Authorization");
        String authHeader = new String(Base64Util.decodeBase64(authHeaderB64.substring(authHeaderB64.indexOf(' ') + 1)));
        int i = authHeader.indexOf(':');

        if(i>=0) {
		    userName = authHeader.substring(0, i);
		    
		    // If the user in the request is not the current one, attempt to login
		    if(!StringUtil.equals(userLoggedIn, userName)) {
		        String password = authHeader.substring(i + 1);
		
				// Attempt to log the user in
				String userDn = authenticateUser(httpRequest, userName, password);
				if(StringUtil.isEmpty(userDn)) {
					return null;
				} else {
					credentials = new HttpClient.BasicAuthenticator(userDn,password);
					if(session!=null) {
						session.setAttribute(BASICAUTH_LOGINID, userName);
						session.setAttribute(BASICAUTH_USERDN, userDn);
						session.setAttribute(BASICAUTH_PASSWORD, password);
					}
				}
		    }
        }
        
        // If needed, check for credentials saved in the session
        if(credentials==null) {
			if(session!=null && userLoggedIn!=null) {
		    	String userDn = (String)session.getAttribute(BASICAUTH_USERDN);
		        String password = (String)session.getAttribute(BASICAUTH_PASSWORD);
				credentials = new HttpClient.BasicAuthenticator(userDn,password);
			}
        }
        
        return credentials;
	}

	 
	@Override
	public boolean authenticate(HttpServletRequest httpRequest,HttpServletResponse httpResponse, String redirectUrl) throws IOException, ServletException {
        httpResponse.setHeader("WWW-Authenticate", 
        		new StringBuilder("Basic realm=\"")
        			.append(this.realm).append("\"").toString());
        httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Credentials are needed");
        return false;		
	}
	
	
	
	// ==========================================================
	// Internal methods
	// ==========================================================
	
	protected String getSavedLoginId(HttpServletRequest httpRequest) {
    	HttpSession session = httpRequest.getSession(false);
    	if(session!=null) {
    		return (String)session.getAttribute(BASICAUTH_LOGINID); 
    	} else {
    		return null;
    	}
	}
	
}
