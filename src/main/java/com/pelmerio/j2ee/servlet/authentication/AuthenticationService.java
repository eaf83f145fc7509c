package com.pelmerio.j2ee.servlet.authentication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Base class describing how to handle basic authentication.
 * 
 * 
 */
public class AuthenticationService {
	
	/**
	 * Both keys are used as request attributes and, when caching is on, as session attributes.
	 */
	public static final String CURRENT_USERID_KEY = "_dwo_current_user_id";
	public static final String CURRENT_USER_KEY = "_dwo_current_user";

	public final boolean useSessionCache() {
		return cacheUserInSession();
	}
	protected boolean cacheUserInSession() {
		return false;
	}
	protected boolean forceHttpSession() {
		return false;
	}
	
	/**
	 * Only the container principal is compared; without a principal this is always false, so a
	 * session-cached user is then discarded.
	 */
	protected boolean isCurrentUser(HttpServletRequest httpRequest, String userId) {
		// Check if the user is the current user
		Principal p = httpRequest.getUserPrincipal();
		if(p!=null) {
			return StringUtil.equals(userId, p.getName());
		}
		return false;
	}
	
	protected User createDefaultUser(HttpServletRequest httpRequest, String userId) {
		return new UserImpl( userId, userId, null, null );
	}

	/**
	 * Loads the user from the session.
	 */
	protected User getUserFromSession(HttpServletRequest httpRequest) {
		// Reading never creates a session.
		HttpSession httpSession = httpRequest.getSession(false);
		if(httpSession!=null) {
			User user = (User)httpSession.getAttribute(CURRENT_USER_KEY);
			// Beware the session cache: the session units are ported across application
			if(user!=null) {
				String userId = (String)httpSession.getAttribute(CURRENT_USERID_KEY);
				if(isCurrentUser(httpRequest, userId)) {
					return user;
				} else {
					// Remove in cache
					httpSession.removeAttribute(CURRENT_USERID_KEY);
					httpSession.removeAttribute(CURRENT_USER_KEY);
				}
			}
		}
		return null;
	}
	
	/**
	 * Store the user in the session. 
	 */
	protected void storeUserInSession(HttpServletRequest httpRequest, String userId, User user) {
		HttpSession httpSession = httpRequest.getSession(true);
		httpSession.setAttribute(CURRENT_USERID_KEY, userId);
		httpSession.setAttribute(CURRENT_USER_KEY, user);
	}

	/**
	 * Set the user as logged in. The user is not logged out unless logout is intentionally called.
	 * Using this call will use the Pelmerio User implementation.
	 * 
	 * @param loginId userId
	 */
	public void login(HttpServletRequest httpRequest, String loginId) {
		// The login id is kept on the request only. The cached user objects are cleared so the
		// next getUser call resolves the new id instead of returning the previous user.
		httpRequest.setAttribute(CURRENT_USERID_KEY, loginId);
		httpRequest.removeAttribute(CURRENT_USER_KEY);
		if(cacheUserInSession()) {
			HttpSession httpSession = httpRequest.getSession(false);
			if(httpSession!=null) {
				httpSession.removeAttribute(CURRENT_USERID_KEY);
				httpSession.removeAttribute(CURRENT_USER_KEY);
			}
		}
	}
	
	/**
	 * Logs the user out.
	 * @param httpRequest
	 */
	public void logout(HttpServletRequest httpRequest) {
		httpRequest.removeAttribute(CURRENT_USERID_KEY);
		httpRequest.removeAttribute(CURRENT_USER_KEY);
		if(cacheUserInSession()) {
			HttpSession httpSession = httpRequest.getSession(false);
			if(httpSession!=null) {
				httpSession.removeAttribute(CURRENT_USERID_KEY);
				httpSession.removeAttribute(CURRENT_USER_KEY);
			}
		}
		// Log out from the container
		try {
			// Container logout failures are ignored; the attributes above are already cleared.
			httpRequest.logout();
		} catch(Exception ex) {
			// That may not work for container servers
		}
	}
	
	/**
	 * Check if the current user is authenticated.
	 * 
	 * @param httpRequest
	 * @return true if a user id or a principal is available
	 */
	public boolean isAuthenticated(HttpServletRequest httpRequest) {
		// An id set by login or cached by getUserLoginId counts, even if no principal exists.
		String userId = (String)httpRequest.getAttribute(CURRENT_USERID_KEY);
		if(userId!=null) {
			return true;
		}
		
		// Now use the principal
		Principal p = httpRequest.getUserPrincipal();
		if(p!=null) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the current userId - login name/e-mail address.
	 * It looks into the request first, then into the principal; the user is not loaded from the directory.
	 * 
	 * @param httpRequest
	 * @return current userId
	 */
	protected String getUserLoginId(HttpServletRequest httpRequest) {
		// Find a user id in the request first
		// and return it if we have it right there
		String userId = (String)httpRequest.getAttribute(CURRENT_USERID_KEY);
		if(userId!=null) {
			return userId;
		}

		if(forceHttpSession()) {
			// Ensures a session exists before the principal is read.
			httpRequest.getSession(true);
		}

		Principal p = httpRequest.getUserPrincipal();
		if(p!=null) {
			userId = p.getName();
			// Cache the user id for the current request
			httpRequest.setAttribute(CURRENT_USERID_KEY,userId);
			return userId;
		}
	    	
		// Else it is the anonymous user
		return "anonymous"; //$NON-NLS-1$
	}

	/**
	 * Returns the current user.
	 * If the request or the session cache contains a user, this one is returned.
	 * Else, the user is resolved from the current login id.
	 * 
	 * @return the user
	 */
	public User getUser(HttpServletRequest httpRequest) {
		// See if we already have a user
		User user = (User)httpRequest.getAttribute(CURRENT_USER_KEY);
		if(user!=null) {
			return user;
		}
		
		// Try to load it from the session
		if(cacheUserInSession()) {
			user = getUserFromSession(httpRequest);
		}
		
		// Resolution order: request cache, session cache, then login id lookup. Anonymous is never
		// stored in the session.
		if(user==null) {
			String userId = getUserLoginId(httpRequest);
			if(userId.equalsIgnoreCase("anonymous")) {
				user = User.ANONYMOUS_USER;
				// No caching
			} else {
				UserService svc = Platform.getServiceUnchecked(UserService.class);
				if(svc!=null) {
					try {
						user = svc.findUserByLoginId(userId);
					} catch(UserException ex) {
						throw HttpServiceError.error500(ex, "Error while resolving user {0}",userId);						
					}
				}
				if(user==null) {
					// If it is someone unknown from the directory.
					user = createDefaultUser(httpRequest, userId);
					if(user==null) {
						throw HttpServiceError.error500("Cannot find user {0} in the directory",userId);
					}
				}
				// Cache it for the user
				if(cacheUserInSession()) {
					storeUserInSession(httpRequest,userId,user);
				}
			}
		}

		// Cache it for the request
		httpRequest.setAttribute(CURRENT_USER_KEY, user);
		return user;
	}
}
