package com.pelmerio.j2ee.servlet.authentication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserAuthenticator;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.services.HttpServiceConstraints;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.server.AbstractFilter;

import java.util.Arrays;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public abstract class BaseAuthenticationFilter extends AbstractFilter {

	/**
	 * This thread local can be used to store current credentials in the current thread. 
	 */
	private static final ThreadLocal<HttpClient.Authenticator> credentials = new ThreadLocal<HttpClient.Authenticator>();
	
	// Initialization params
	/** Indicates if we're active or not */
	private boolean enabled;
	
	/** Default provider */
	private String defaultProvider;
	
	/** The parameter to force login */
	private String loginParameter;

	/** Parameter to force logout */
	private String logoutParameter;

	/** Redirect when logged out */
	private String logoutRedirect;
	
	/** Flag for authentication required without Http constraints */
	private boolean authRequired;
	
	/** Indicates if we want to parse bare (no = sign) parameters */
	private boolean seekBareParams;

	/** Reports login failures */
	private boolean traceLoginFailure;
	
	// The filter config
	private FilterConfig config;
	
	// The HTTP service constraints
	private HttpServiceConstraints constraints;
	
	protected static final void pushCredentials(HttpClient.Authenticator creds) {
		credentials.set(creds);
	}
	protected static final void popCredentials() {
		credentials.remove();
	}
	public static final HttpClient.Authenticator getCredentials() {
		return credentials.get();
	}

	public BaseAuthenticationFilter() {
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.config = filterConfig;
		
		// Read the local settings from web.xml
		String enabled = getInitParameter(config,"enabled");
		// Absent or empty means enabled; any value other than "true" (case-insensitive) disables
		// the filter.
		if(StringUtil.isNotEmpty(enabled)) {
			this.enabled = Boolean.parseBoolean(enabled);
		} else {
			this.enabled = true;
		}
		this.defaultProvider = getInitParameter(filterConfig,"provider");
		this.loginParameter = getInitParameter(filterConfig,"login-param");
		this.logoutParameter = getInitParameter(filterConfig,"logout-param");
		this.logoutRedirect = getInitParameter(filterConfig,"logout-redirect");
		// auth-required stays true unless set to exactly "false"; the two flags below are on only
		// when set to exactly "true".
		this.authRequired = !StringUtil.equals( getInitParameter(filterConfig,"auth-required"), "false" );
		this.seekBareParams = StringUtil.equals( getInitParameter(filterConfig,"seek-bare-params"), "true" );
		this.traceLoginFailure = StringUtil.equals( getInitParameter(filterConfig,"trace-login-failure"), "true" );
		
		// Read the constraints with the managed beans
		if(this.constraints==null) {
			this.constraints = findConstraints();
		}
	}
	
	protected HttpServiceConstraints findConstraints() {
		// Check if the user already provided services
		String[] beans = null;
		// A comma-separated list of bean names overrides the platform defaults. A null result
		// leaves only the anonymous and auth-required check.
		String ctName = getInitParameter(config,"httpConstraints");
		if(StringUtil.isNotEmpty(ctName)) {
			beans = StringUtil.splitString(ctName,',',true);
		} else {
			beans = Platform.getManagedBeansService().getDefaultBeanNames();
		}
		
		return (HttpServiceConstraints)Platform.getManagedBeansService().getUnchecked("pelmerio/httpconstraint",beans);
	}

	@Override
	public void destroy() {
	}
	
	public String getDefaultProvider() {
		return defaultProvider;
	}
	public void setDefaultProvider(String defaultProvider) {
		this.defaultProvider = defaultProvider;
	}
	public String getLoginParameter() {
		return loginParameter;
	}
	public void setLoginParameter(String loginParameter) {
		this.loginParameter = loginParameter;
	}
	public String getLogoutParameter() {
		return logoutParameter;
	}
	public void setLogoutParameter(String logoutParameter) {
		this.logoutParameter = logoutParameter;
	}
	public String getLogoutRedirect() {
		return logoutRedirect;
	}
	public void setLogoutRedirect(String logoutRedirect) {
		this.logoutRedirect = logoutRedirect;
	}
	public boolean isAuthRequired() {
		return this.authRequired;
	}
	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}
	public boolean isSeekBareParams() {
		return seekBareParams;
	}
	public void setSeekBareParams(boolean seekBareParams) {
		this.seekBareParams = seekBareParams;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public HttpServiceConstraints getConstraints() {
		return constraints;
	}
	public void setConstraints(HttpServiceConstraints constraints) {
		this.constraints = constraints;
	}

	/**
	 * Checks if the request is asking to login explicitly.
	 * Return true if the login parameter has been found.
	 */
	public boolean isForceLogin(HttpServletRequest httpRequest) {
		// True when the parameter is in the parameter map; with seekBareParams, a query item
		// exactly equal to the name also counts, e.g. "?a=1&login".
		if(StringUtil.isNotEmpty(loginParameter)) {
			if(httpRequest.getParameterMap().containsKey(loginParameter)) {
				return true;
			}
			if(seekBareParams && Arrays.asList(StringUtil.splitString(httpRequest.getQueryString(),'&')).contains(loginParameter)) {
				return true;
			}
		}
		return false;
	}


	public boolean isForceLogout(HttpServletRequest httpRequest) {
		if(StringUtil.isNotEmpty(logoutParameter)) {
			if(httpRequest.getParameterMap().containsKey(logoutParameter)) {
				return true;
			}
			// Bare query items are checked here whatever seekBareParams says.
			if(Arrays.asList(StringUtil.splitString(httpRequest.getQueryString(),'&')).contains(logoutParameter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if this request requires authentications.
	 * The request must be authenticated when the current user is not authorized to access it.
	 * @return true if we must authenticate
	 */
	public boolean shouldAuthenticate(HttpServletRequest httpRequest) {
		return !isRequestAuthorized(httpRequest);
	}


	/**
	 * Returns true if the current user can access this resource according to the ACL.
	 */
	public boolean isRequestAuthorized(HttpServletRequest httpRequest) {
		User user = getAuthenticationService().getUser(httpRequest);
		String uri = PathUtil.concat(httpRequest.getServletPath(),httpRequest.getPathInfo(),'/');
		return isRequestAuthorized(uri,user);
	}
	
	/**
	 * Returns true if the current user can access this resource according to the ACL.
	 */
	public boolean isRequestAuthorized(String uri, User user) {
		// Look for a ACL
		HttpServiceConstraints c = getConstraints();
		// When constraints exist they decide alone, and auth-required is ignored; without them,
		// only anonymous users are refused, and only when auth-required is on.
		if(c!=null) {
			return c.canAccess(uri, user);
		}
		// At least check the anonymous item.
		if(user.isAnonymous() && isAuthRequired()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the authentication service.
	 * @return the authentication service
	 */
	public AuthenticationService getAuthenticationService() {
		return Platform.getService(AuthenticationService.class);
	}

	public UserService getUserService() {
		return Platform.getService(UserService.class);
	}
	
	/**
	 * Authenticate a user against the directory.
	 * @param userName the user name
	 * @param password the password
	 * @return the loginId if the authentication works, else null
	 */
	public String authenticateUser(HttpServletRequest httpRequest, String userName, String password) {
		// Null covers a missing authenticator and any failure. Plain login failures are logged
		// only with trace-login-failure; other user errors are always logged.
		try {
			UserService svc = getUserService();
			UserAuthenticator auth = svc.getAuthenticator();
			if(auth==null) {
				return null;
			}
			return auth.authenticate(userName, password);
 			
		} catch(UserException ex) {
			if(ex.getType()==UserException.Type.LOGIN_FAILED && !traceLoginFailure) {
				return null;
			}
			Platform.log(ex);
			return null;
		}
	}

}
