package com.pelmerio.j2ee.servlet.authentication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.ServletExceptionEx;
import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandler;
import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandlerFactory;
import com.pelmerio.j2ee.servlet.authentication.handler.AutoAuthHandler;
import com.pelmerio.j2ee.servlet.authentication.handler.BasicAuthHandler;
import com.pelmerio.j2ee.servlet.authentication.handler.FormAuthHandler;
import com.pelmerio.runtime.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generic Pelmerio authentication filter. 
 * 
 * It should be either subclassed or extended for plugging an authentication service.
 * 
 * 
 */
public class AuthenticationFilter extends BaseAuthenticationFilter {

	/**
	 * Only enabled handlers, kept in configured order; that order decides which handler processes
	 * a request, reads credentials or challenges first.
	 */
	private AuthHandler[] handlers;
	
	public AuthenticationFilter() {
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		
		// Create and initialize the handlers
		handlers = createHandlers(filterConfig);
		// Handlers are initialized after super.init, so they see the filter with its init
		// parameters already read.
		for(int i=0; i<handlers.length; i++) {
			handlers[i].init(this, filterConfig);
		}
	}

	@Override
	public void destroy() {
		// Uninit the handlers
		for(int i=0; i<handlers.length; i++) {
			handlers[i].destroy();
		}
	}
	
	/**
	 * Mode source, in priority: the "modes" init parameter, then the user service if it is an
	 * AuthHandlerFactory, then the defaults. A blank "modes" value means no handlers at all, so
	 * only the authorization check runs.
	 */
	protected AuthHandler[] createHandlers(FilterConfig filterConfig) throws ServletException {
		// First read the modes from the filter parameters
		String[] authModes = null;
		String modesParam = filterConfig.getInitParameter("modes");
		if(modesParam!=null) {
			if(modesParam.trim().isEmpty()) {
				authModes = new String[0];
			} else {
				authModes = StringUtil.splitString(modesParam, ',');
			}
		}
		
		// See if there is a user service that can give us the current set of authentication 
		UserService svc = Platform.getServiceUnchecked(UserService.class);
		AuthHandlerFactory factory = (svc instanceof AuthHandlerFactory) ? (AuthHandlerFactory)svc : null;
		if(authModes==null && factory!=null) {
			authModes = factory.getAuthModes();
		}
		
		// If no param has been specified, use the default chain
		if(authModes==null) {
			authModes = getDefaultModes();
		}
		
		// List the handlers
		List<AuthHandler> result = new ArrayList<AuthHandler>();
		for(int i=0; i<authModes.length; i++) {
			AuthHandler h = createHandler(factory,authModes[i]);
			// Handlers reporting themselves disabled are dropped here and never see requests.
			if(h.isEnabled()) {
				result.add(h);
			}
		}
		return result.toArray( new AuthHandler[result.size()] );
	}
	
	protected String[] getDefaultModes() {
		return new String[]{"form","basic"};
	}

	/**
	 * A mode without a dot is asked of the factory first, then matched case-insensitively against
	 * "auto", "basic" and "form"; an unknown name fails filter init. A mode with a dot is taken as
	 * a handler class name.
	 */
	protected AuthHandler createHandler(AuthHandlerFactory factory, String mode) throws ServletException {
		if(mode.indexOf('.')<0) {
			// Try the factory
			if(factory!=null) {
				AuthHandler h = factory.getAuthHandler(mode);
				if(h!=null) {
					return h;
				}
			}
			
			// Else, try the internal ones
			if(mode.equalsIgnoreCase("auto")) {
				return new AutoAuthHandler();
			} else if(mode.equalsIgnoreCase("basic")) {
				return new BasicAuthHandler();
			} else if(mode.equalsIgnoreCase("form")) {
				return new FormAuthHandler();
			}
			
			throw new ServletException(StringUtil.format("Unknown authentication mode {0}",mode));
			
		} else {
			// A mode containing a dot is a handler class name
			try {
				return (AuthHandler)Platform.createInstance(mode);
			} catch (Exception e) {
				throw new ServletExceptionEx(e,StringUtil.format("Error while loading authorization handler {0}",mode));
			}
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		// A disabled filter passes every request straight through, with no authentication or
		// authorization.
		if(isEnabled()) {
			HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
			HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

			try {
				// With no handlers, all handler steps are skipped and only the authorization check
				// below applies.
				if(handlers.length>0) {
					// Test the different modes of authentication before looking at the user state
					AuthenticationService svc = getAuthenticationService();
					
					// Here we force the logout if it is the right parameter
					// TODO: check with security if we should do that (cookies for instance do not seem to be invalidated, maybe we should do a CSRF token)
					if(isForceLogout(httpRequest)) {
						// Every handler drops its own credentials, then the service clears the
						// user. The response is a redirect and the request is never chained.
						for(int i=0; i<handlers.length; i++) {
							AuthHandler h = handlers[i];
							h.unauthenticate(httpRequest, httpResponse);
						}
						svc.logout(httpRequest);
						
						// We need to handle a redirection here - remove the logout parameter if there is another
						String location = getLogoutRedirect();
						if(StringUtil.isEmpty(location)) {
							// Without a configured logout redirect, the user goes back to the
							// current URL with the logout parameter removed, so the redirect does
							// not log out again.
							location = calculateLoginRedirect(httpRequest,getLogoutParameter());
						}
						httpResponse.sendRedirect(location);
						return;
					}
					
					// Let the handlers process the request first (like a login page)
					for(int i=0; i<handlers.length; i++) {
						AuthHandler h = handlers[i];
						// The first handler returning true owns the response; later handlers and
						// the chain are skipped.
						if(h.processRequest(httpRequest,httpResponse)) {
							// If true, then the request has been handled
							return;
						}
					}
					
					// Then, find credentials in the request
					for(int i=0; i<handlers.length; i++) {
						AuthHandler h = handlers[i];
						// Only the first handler reporting credentials is used. Null credentials
						// end the search and fall through to the anonymous check.
						if(h.hasAuthenticationInfo(httpRequest)) {
							HttpClient.Authenticator credentials = h.readAuthentication(httpRequest,httpResponse);
							if(credentials==null) {
								// That's a reject - anyway there is nothing we can do
								break;
							}
							// Push the new credentials into the current thread context
							pushCredentials(credentials);
							// The credentials stay in the thread local only while the chain runs;
							// the finally removes them so a reused thread does not carry them into
							// another request.
							try {
								// Log the user in
								svc.login(httpRequest, h.getUserLoginid(credentials));
								if(!isRequestAuthorized(httpRequest)) {
									throw HttpServiceError.errorUnauthorized();
								}
								
								// If it works, we pass it up the chain - if something goes wrong later on, we cannot do much
								chainFilter(httpRequest, httpResponse, filterChain);
							} finally {
								// make everything pops
								popCredentials();
							}
							return;
						}
					}
					
					// Ok, at that point we know that we do not have anything forcing us to do authentication
					// But if the user is anonymous, we need to force the authentication according to its own rules
					// It is way easier to test it (and calculate it in the session) than checking all the URL
					if(!svc.isAuthenticated(httpRequest)) {
						// Authentication is forced only for an unauthenticated user, and only when
						// the login parameter is present or the user may not access the URL.
						if(isForceLogin(httpRequest) || shouldAuthenticate(httpRequest)) {
							AuthHandler h = findAuthHandler(httpRequest);
							if(h!=null) {
								String redirectUrl = calculateLoginRedirect(httpRequest, getLoginParameter());
								// A false result means the handler has already answered, for
								// example with a challenge or redirect, so the request ends
								// without chaining.
								boolean authenticated = h.authenticate(httpRequest,httpResponse, redirectUrl);
								// If true, then the request is done
								if(authenticated) {
									// Now - reroute based on the authorization rules
									// FIXME - should be done with the ACL framework & URLs
									if(isRequestAuthorized(httpRequest)) {
										// chain finalize the login process
										chainFilter(httpRequest, httpResponse, filterChain);
									} else {
										throw HttpServiceError.errorUnauthorized();
									}
								}
								return;
							} else {
								// No handler accepted this request, so there is no way to
								// authenticate it.
								throw new ServletException(StringUtil.format("There is no authentication handler available for the request {0}",HttpUtil.getServerUrl(httpRequest)));
							}
						}
					}
				}
				
				// Now - reroute based on the authorization rules
				// FIXME - should be done with the ACL framework & URLs
				if(isRequestAuthorized(httpRequest)) {
					// chain finalize the login process
					chainFilter(httpRequest, httpResponse, filterChain);
				} else {
					throw HttpServiceError.errorUnauthorized();
				}
			} catch(Throwable ex) {
				// Every failure, including the unauthorized error, is turned into a response here
				// rather than propagated to the container.
				emitException(httpRequest,httpResponse,ex);
			}
			
		} else {
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}
	
	protected void chainFilter(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse, final FilterChain filterChain) throws IOException, ServletException {
		filterChain.doFilter(httpRequest, httpResponse);
	}
	
	/**
	 * Removes the first occurrence of paramName from the query. Example: "x=1&logout=y&b=2" with
	 * "logout" gives "x=1&b=2"; "logout&x=1" leaves "&x=1", trimmed to "x=1". An empty paramName
	 * keeps the full URL with its query.
	 */
	private String calculateLoginRedirect(HttpServletRequest httpRequest, String paramName) {
		if(StringUtil.isEmpty(paramName)) {
			return HttpUtil.getRequestUrl(httpRequest,true);
		}
		String qs = StringUtil.toString(httpRequest.getQueryString());
		String nqs = qs.replaceFirst(new StringBuilder("((^|&)").append(paramName).append("[^&]*)").toString(), ""); //$NON-NLS-1$ //$NON-NLS-2$
		if(nqs.startsWith("&")) { //$NON-NLS-1$
			nqs = nqs.substring(1);
		}
		if(StringUtil.isNotEmpty(nqs)) {
			return new StringBuilder().append(HttpUtil.getRequestUrl(httpRequest,false)).append("?").append(nqs).toString(); //$NON-NLS-1$
		} else {
			return HttpUtil.getRequestUrl(httpRequest,false);
		}
	}
	
	protected boolean shouldHandle(HttpServletRequest httpRequest, AuthHandler handler) throws ServletException {
		return handler.shouldHandleAuthentication(httpRequest);
	}
	
	protected AuthHandler findAuthHandler(HttpServletRequest httpRequest) throws ServletException {
		for(int i=0; i<handlers.length; i++) {
			AuthHandler h = handlers[i];
			// The first handler claiming the request wins, so handler order matters.
			if(h.shouldHandleAuthentication(httpRequest)) {
				return h;
			}
		}
		return null;
	}
}
