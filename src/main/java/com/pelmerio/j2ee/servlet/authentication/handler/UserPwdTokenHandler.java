package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for authentication handlers that use the User/Password as tokens.
 * <br>
 */
public abstract class UserPwdTokenHandler extends AbstractTokenAuthenticationHandler {
	
    /**
     * Authenticator that stores a basic pair user/password but extends the
     * class to also store the userDN.
     */
	public static class BasicAuthenticatorWithUserDn extends HttpClient.BasicAuthenticator {
		private String userDn;
		public BasicAuthenticatorWithUserDn(String userDn,String userName, String password) {
			super(userName, password);
			this.userDn = userDn;
		}
		public String getUserDn() {
			return userDn;
		}
	}

	
	protected UserPwdTokenHandler() {
		super();
	}
	
	@Override
	public String getUserLoginid(HttpClient.Authenticator authenticator) {
		return ((BasicAuthenticatorWithUserDn)authenticator).getUserDn();
	}
	

	protected BasicAuthenticatorWithUserDn readBasicAuthentication(HttpServletRequest httpRequest,HttpServletResponse httpResponse) throws IOException, ServletException {
		// First test if we already have an authenticator for the request
		BasicAuthenticatorWithUserDn auth = (BasicAuthenticatorWithUserDn)httpRequest.getAttribute(BASIC_AUTHENTICATOR);
		if(auth==null) {
			// Read the User/Password from an existing cookie
			auth = readBasicToken(httpRequest);
			if(auth!=null) {
				//
				// Save the token in the request
				httpRequest.setAttribute(BASIC_AUTHENTICATOR, auth);
				if(getExpiresMs() > 0) {
					writeBasicToken(httpRequest, httpResponse, auth);
				}
			}
		}
		return auth;
	}
	
	/**
	 * Reads Basic authentication token from a Cookie.
	 * The token has the format: "userDn|user|password;expireDate".
	 * When not keeping token credentials, the password is not present. 
	 * @return the Basic authentication read, <code>null</code> if not present or expired.
	 */
	
	protected BasicAuthenticatorWithUserDn readBasicToken(HttpServletRequest request) {
		String val = readToken(request,getAuthTokenName(),true);
		if(StringUtil.isNotEmpty(val)) {
			int pos = val.lastIndexOf(';');
			if(pos>0) {
				long exp = Long.parseLong(val.substring(pos+1));
				if(exp>0 && exp < System.currentTimeMillis()) {
					return null;
				}
				val = val.substring(0,pos);
			}
			// Extract the user DN, user name and password
			String[] parts = StringUtil.splitString(val, TOKEN_SEPARATOR);
			String dn = parts[0];
			String userName = parts[1];
			if(isKeepCredentials() && parts.length>2) {
				// The password may hold the separator: it is the rest of the token
				String password = val.substring(dn.length()+userName.length()+2);
				return new BasicAuthenticatorWithUserDn(dn,userName,password);
			} else {
				return new BasicAuthenticatorWithUserDn(dn,userName,null);
			}
		}
		return null;
	}
	private static final char TOKEN_SEPARATOR = '|';

	/**
	 * Write Basic authentication token to a Cookie.
	 * The token has the format: "userDn|user|password;expireDate".
	 *  
	 * @param request current HTTP request
	 */
	
	protected void writeBasicToken(HttpServletRequest request, HttpServletResponse response, BasicAuthenticatorWithUserDn credentials) {
		// The format of the token is USERDN|USER|PASSWORD;EXPIRE_ON
		StringBuilder b = new StringBuilder();
		b.append(credentials.getUserDn());
		b.append(TOKEN_SEPARATOR);
		b.append(credentials.getUserName()); 
		if(isKeepCredentials()) {
			b.append(TOKEN_SEPARATOR);
			b.append(credentials.getPassword());
		}
		if(getExpiresMs() > 0) {
			b.append(';');
			b.append(Long.toString(System.currentTimeMillis() + getExpiresMs()));
		} else {
			// 0: no expiry, written so that a ';' in the password is not read as the expiry
			b.append(";0");
		}
		writeToken(request,response,getAuthTokenName(),b.toString(),true);
	}

}
