package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.credentials.oauth2.OAuth2Token;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.util.ParameterProcessor;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.authentication.oauth2.OAuth20Dance;
import com.pelmerio.runtime.util.HttpUtil;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base OAuth2 authentication class.
 * This class is abstract and needs to be subclassed to provide the OAuth2 dance.
 */

public abstract class OAuth2Handler extends AbstractTokenAuthenticationHandler {
	
    /**
     * Authenticator that stores an OAuth2 token and the user DN.
     */
	public static class OAuthTokenWithUserDn extends OAuth2Token {
		private String userDn;
		public OAuthTokenWithUserDn(String userDn, String accessToken, String refreshToken, long expiresOn) {
			super(accessToken, refreshToken, expiresOn);
			this.userDn = userDn;
		}
		public String getUserDn() {
			return userDn;
		}
	}
	
	
	protected OAuth2Handler() {
		super();
	}
	
	/**
	 * Return the OAuth2 "dance"
	 * This class performs the OAuth2 HTTP requests with the server
	 */
	public abstract OAuth20Dance getDance();
	
	/**
	 * Cookie used by OAuth2 that indicates the page to redirect after the authentication is done.
	 * @return name of the cookie used by OAuth2
	 */
	public String getRedirectTokenName() {
		return "PELMERIO_REDIRECT";
	}

	@Override
	public String getUserLoginid(HttpClient.Authenticator authenticator) {
		return ((OAuthTokenWithUserDn)authenticator).getUserDn();
	}
	
	
	
	
	/*
	 * This is the method called by the filter.
	 */
	@Override
	public final HttpClient.Authenticator readAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
		return readOAuthAuthentication(httpRequest,httpResponse);
	}	
	
	public String readProperty(FilterConfig filterConfig, String name, boolean required) throws ServletException {
		
		String val = getProperty(filterConfig, name);
		if(required) {
			if(StringUtil.isEmpty(val)) {
				throw new ServletException(StringUtil.format("Cannot initialize the OAuth authentication filter as the property {0} is missing",name));
			}
		}
		return val;
	}

	public String getProperty(FilterConfig filterConfig, String name) throws ServletException {
		
		return ParameterProcessor.processProperties(filterConfig.getInitParameter(name));
	}

	/**
	 * Read an OAuth authentication from the request.
	 * If the token has not been set, it reads it from the cookie.
	 * @param httpRequest HTTP request
	 * @param httpResponse HTTP response
	 * @return OAuthTokenWithUserDn token read
	 */
	protected OAuthTokenWithUserDn readOAuthAuthentication(HttpServletRequest httpRequest,HttpServletResponse httpResponse) throws IOException, ServletException {
		// First test if we already have an authenticator for the request
		OAuthTokenWithUserDn auth = (OAuthTokenWithUserDn)httpRequest.getAttribute(OAUTH_AUTHENTICATOR);
		if(auth==null) {
			// Read the OAuth 2 token from an existing cookie
			auth = readOAuth2Token(httpRequest);
			if(auth!=null) {
				// If the token has expired, get a new one automatically
				if(auth.isExpired()) {
					auth = refreshToken(httpRequest,httpResponse,auth);
				}
				//
				// Save the token in the request
				httpRequest.setAttribute(OAUTH_AUTHENTICATOR, auth);
				if(getExpiresMs() > 0) {
					writeOAuth2Token(httpRequest, httpResponse, auth);
				}
			}
		}
		return auth;
	}

	/**
	 * Reads OAuth token from a Cookie.
	 * The token has the format: "userDn|token|refreshToken|expireDate".
	 * When not keeping token credentials, only the userDn is present.
	 *  
	 * @param request current HTTP request
	 * @return the OAuth2 token read, <code>null</code> if not present.
	 */

	protected OAuthTokenWithUserDn readOAuth2Token(HttpServletRequest request) {
		String val = readToken(request,getAuthTokenName(),true);
		if(StringUtil.isNotEmpty(val)) {
			if(isKeepCredentials()) {
				// Extract the token and the expiration date
				String[] parts = StringUtil.splitString(val, TOKEN_SEPARATOR);
				String userDn = parts[0];
				String accessToken = parts[1];
				String refreshToken = parts[2];
				long expiresOn = Long.parseLong(parts[3]);
				return new OAuthTokenWithUserDn(userDn,accessToken,refreshToken,expiresOn);
			} else {
				return new OAuthTokenWithUserDn(val,null,null,-1);
			}
		}
		return null;
	}
	private static final char TOKEN_SEPARATOR = '|';
	
	protected OAuthTokenWithUserDn refreshToken(HttpServletRequest httpRequest, HttpServletResponse httpResponse, OAuthTokenWithUserDn auth) throws IOException, ServletException {
		try {
			// If the token is a session token, use a session mutex to avoid refreshing the token
			// in several threads at the same time 
			if(isSessionToken()) {
				HttpSession httpSession = httpRequest.getSession(true);
				synchronized (httpSession.getId().intern()) {
					// Read the token again, as another thread may already have
					// refreshed it while we were waiting
					auth = readOAuth2Token(httpRequest);
					if(auth.isExpired()) {
						auth = getDance().refreshToken(httpRequest,httpResponse,auth);
						writeOAuth2Token(httpRequest, httpResponse, auth);
					}
				}
			} else {
				auth = getDance().refreshToken(httpRequest,httpResponse,auth);
				writeOAuth2Token(httpRequest, httpResponse, auth);
			}
			return auth;
		} catch(ServletException ex) {
			// Something is wrong with the token: remove the cookie
			removeToken(httpRequest,httpResponse,getAuthTokenName());
			throw ex;
		} 
	}
	
	
	/**
	 * Write OAuth token to a Cookie.
	 * The token has the format: "userDn|token|refreshToken|expireDate".
	 * When not keeping token credentials, only the userDn is written.
	 *  
	 * @param request current HTTP request
	 */
	protected void writeOAuth2Token(HttpServletRequest request, HttpServletResponse response, OAuthTokenWithUserDn credentials) {
		StringBuilder b = new StringBuilder();
		// The format of the token is USERDN|TOKEN|REFRESH|EXPIRE_ON
		b.append(credentials.getUserDn());
		if(isKeepCredentials()) {
			b.append(TOKEN_SEPARATOR);
			b.append(credentials.getAccessToken()); 
			b.append(TOKEN_SEPARATOR);
			b.append(credentials.getRefreshToken());
			b.append(TOKEN_SEPARATOR);
			b.append(credentials.getExpiresOn());
		}
		writeToken(request,response,getAuthTokenName(),b.toString(),true);
	}
	
	/**
	 * Saves the page where to redirect the end user after the authentication is completed. 
	 * @param httpRequest
	 * @param httpResponse
	 * @param redirectUrl
	 */
	public void saveRedirectPage(
			HttpServletRequest httpRequest,
            HttpServletResponse httpResponse,
            String redirectUrl) {
		String uri = redirectUrl;
		// If there is no redirectUrl set, redirect to the current URL.
		if(StringUtil.isEmpty(uri)) {
			uri = HttpUtil.getRequestUrl(httpRequest);
		}
		writeToken(httpRequest,httpResponse,getRedirectTokenName(),uri,false);
	}
	
	public String loadRedirectPage(HttpServletRequest httpRequest,HttpServletResponse httpResponse) {
		String uri = readToken(httpRequest,getRedirectTokenName(),false);
		removeToken(httpRequest,httpResponse,getRedirectTokenName());
		return uri;
	}
}
