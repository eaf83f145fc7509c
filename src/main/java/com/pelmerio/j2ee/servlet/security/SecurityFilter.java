package com.pelmerio.j2ee.servlet.security;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.HttpServiceConstraints;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationService;
import com.pelmerio.j2ee.servlet.server.AbstractFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that simply enforces a default "authentication required" safety measure, and to attach security checks for services.
 */
public class SecurityFilter extends AbstractFilter {
    // The config
    private FilterConfig config;
    
    // The HTTP constraints
    private HttpServiceConstraints constraints;

	// Rely either on the constraints or on a boolean value
	private boolean authRequired;

	// It is possible to skip this filter
	private boolean enabled;
	
	/**
	 * The configuration is kept so that findConstraints, which runs during init, can read more
	 * init parameters.
	 */
	public FilterConfig getFilterConfig() {
    	return config;
    }
	
    public HttpServiceConstraints getConstraints() {
		return constraints;
	}

	public void setConstraints(HttpServiceConstraints constraints) {
		this.constraints = constraints;
	}

	public boolean isAuthRequired() {
		return authRequired;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
    public void init(FilterConfig config) throws ServletException {
	    // This must be stored before findConstraints is called, because that method reads its
	    // parameters through this field.
	    this.config = config;
	    
	    // Check if the filter is enabled, true by default
	    String enabled = getInitParameter(config, "enabled");
	    // A missing or empty value enables the filter. Any other value that Boolean.parseBoolean
	    // does not read as true, such as "yes", disables it.
	    if( StringUtil.isNotEmpty(enabled) ) {
	    	this.enabled = Boolean.parseBoolean(enabled);
	    } else {
	    	this.enabled = true;
	    }
	    
	    // Only the exact value "false" turns the default check off. A missing parameter keeps
	    // authentication required.
	    authRequired = !StringUtil.equals(getInitParameter(config, "auth-required"), "false");
	    
	    // A value given earlier through setConstraints wins, and the bean lookup only runs when
	    // none was set.
	    if( constraints==null ) {
	    	constraints = findConstraints();
	    }
    }
    
    /**
     * Called during init to find the constraints
     * 
     * <p>
     * By default, this method finds the constraint using a "pelmerio/httpconstraint" managed bean,
     * looking either in the optional initialization parameter <code>httpConstraints</code> or
     * in the default beans in the bean service.
     * </p>
     * 
     * @return the found {@link HttpServiceConstraints}
     */
    protected HttpServiceConstraints findConstraints() {
    	// A comma-separated list in "httpConstraints" replaces the default bean names completely,
    	// so the two are never merged.
    	String[] beans = null;
    	String ctName = getInitParameter(config, "httpConstraints");
    	if( StringUtil.isNotEmpty(ctName) ) {
    		beans = StringUtil.splitString(ctName, ',', true);
    	} else {
        	beans = Platform.getManagedBeansService().getDefaultBeanNames();
    	}
    	return (HttpServiceConstraints)Platform.getManagedBeansService().getUnchecked("pelmerio/httpconstraint",beans);
    }

    
    
    @Override
    public void destroy() {
    }

	@Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if( enabled ) {
	        HttpServletRequest httpRequest = (HttpServletRequest)request;
	        HttpServletResponse httpResponse = (HttpServletResponse)response;
	        
	        // On refusal the response gets a bare 401 status with no body, and the rest of the
	        // chain is never called.
	        if( !isRequestAuthorized(httpRequest) ) {
	        	httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	        	return;
	        }
	        
	        chain.doFilter(request, response);
		} else {
	        chain.doFilter(request, response);
		}
    }
	
	/**
	 * Check if the request is authorized
	 * 
	 * <p>
	 * Returns <code>true</code> if the request can be executed, <code>false</code> if it 
	 * can't for some security reason (at the moment, this means only authentication failure)
	 * </p>
	 * @param request the HTTP request object
	 * @return <code>true</code> if the request is authorized, <code>false</code> otherwise 
	 */
	public boolean isRequestAuthorized(HttpServletRequest request) {
        User user = getAuthenticationService().getUser(request);
        // The path is built from the servlet path and path info, so the context path and the query
        // string are not part of what the constraints match.
        String uri = PathUtil.concat(request.getServletPath(),request.getPathInfo(),'/');
        return isRequestAuthorized(uri,user);
	}
	
	/**
	 * Check if the request is authorized for a given URL and user
	 * 
	 * Returns <code>true</code> if the requested action can be executed, <code>false</code> if it 
	 * can't for some security reason (at the moment, this means only authentication failure)
	 * @param uri the requested uri, including the application prefix
	 * @param user the user to check for
	 * @return <code>true</code> if the request is authorized, <code>false</code> otherwise 
	 */
	public boolean isRequestAuthorized(String uri,User user) {
		// First check the HTTP constraints
		HttpServiceConstraints constraints = getConstraints();
		// When constraints exist they decide alone, and authRequired is ignored.
		if( constraints!=null ) {
			return constraints.canAccess(uri, user);
		}
		
		// Then there is a default constraint
		if( user.isAnonymous() && authRequired ) {
			// This point is only reached without constraints. It requires a non-null user, and
			// anonymous users are refused unless "auth-required" was "false".
			return false;
		}
		return true;
	}
	
	public AuthenticationService getAuthenticationService() {
		return Platform.getService(AuthenticationService.class);
	}
}
