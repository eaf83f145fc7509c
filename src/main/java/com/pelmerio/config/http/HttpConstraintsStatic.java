/*
 * Decides whether a user may reach a URI by walking the constraints in list order. Each constraint
 * whose URL pattern is empty, or wildcard-matches the URI, must accept the user through
 * Constraint.matches and must not be a deny rule; otherwise access is refused at once. A URI that
 * no constraint applies to is allowed. _match does the '*' comparison.
 */
package com.pelmerio.config.http;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.HttpServiceConstraints;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a simple, static authorization check on a URL.
 * <p>
 * This can be used to restrict access to a service easily.
 * </p>
 */
public class HttpConstraintsStatic implements HttpServiceConstraints {
    
	/**
	 * A rule with deny set refuses every URI it applies to, whoever the user is, because canAccess
	 * returns false both when matches fails and when deny is set.
	 */
	public static class Constraint {
		private String urlPattern;
		private boolean deny;
		private boolean anonymous;
		private boolean authenticated;
		private String[] userIds;
		private String[] roles;
		private String[] groups;
		
		public String getUrlPattern() {
            return urlPattern;
        }
		public void setUrlPattern(String urlPattern) {
            this.urlPattern = urlPattern;
        }
		public boolean isDeny() {
            return deny;
        }
		public void setDeny(boolean deny) {
            this.deny = deny;
        }
		public boolean isAnonymous() {
            return anonymous;
        }
		public void setAnonymous(boolean anonymous) {
            this.anonymous = anonymous;
        }
		public boolean isAuthenticated() {
            return authenticated;
        }
		public void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }
		public String[] getUserIds() {
            return userIds;
        }
		public void setUserIds(String[] userIds) {
            this.userIds = userIds;
        }
		public String[] getRoles() {
            return roles;
        }
		public void setRoles(String[] roles) {
            this.roles = roles;
        }
		public String[] getGroups() {
            return groups;
        }
		public void setGroups(String[] groups) {
            this.groups = groups;
        }
		
		/**
		 * Priority: anonymous accepts everyone, authenticated accepts any non-anonymous user, then
		 * a hit in any non-null list accepts. A non-null list with no hit (an empty array
		 * included) makes the result false. With all three lists null, such as a rule holding only
		 * a URL pattern, any non-anonymous user is accepted.
		 */
		public boolean matches(User user) {
			boolean matches = true;
			if(isAnonymous()) {
				return true;
			}
			if(isAuthenticated()) {
				return !user.isAnonymous();
			}
			if(userIds!=null) {
				for(int i=0; i<userIds.length; i++) {
					if(user.hasUserId(userIds[i])) {
						return true;
					}
				}
				matches = false;
			}
			if(roles!=null) {
				for(int i=0; i<roles.length; i++) {
					if(user.hasRole(roles[i])) {
						return true;
					}
				}
				matches = false;
			}
			if(groups!=null) {
				for(int i=0; i<groups.length; i++) {
					if(user.hasGroup(groups[i])) {
						return true;
					}
				}
				matches = false;
			}
			if(matches) {
				return !user.isAnonymous();
			}
			return matches;
		}
	}
	
	/**
	 * Must not be null, since canAccess calls size() on it; setConstraints stores the given list
	 * itself.
	 */
	private List<Constraint> constraints;
	
	public HttpConstraintsStatic() {
		this.constraints = new ArrayList<Constraint>();
	}
	
    /**
     * Gets the list of constraints checked.
     * 
     * @return a list of constraints
     */
    public List<Constraint> getConstraints() {
        return constraints;
    }

	/**
	 * Sets the list of constraints checked.
	 * 
	 * @param constraints a list of constraints
	 */
    public void setConstraints(List<Constraint> constraints) {
        this.constraints = constraints;
    }
    
    /* (non-Javadoc)
     * @see com.pelmerio.commons.services.HttpServiceConstraints#canAccess(java.lang.String, com.pelmerio.commons.security.acl.User)
     */
    @Override
    public boolean canAccess(String uri, User user) throws HttpServiceError {
    	int count = constraints.size();
    	for(int i=0; i<count; i++) {
    		Constraint c = constraints.get(i);
    		String pattern = c.getUrlPattern();
    		// An empty pattern applies the rule to every URI, and the first applicable rule that
    		// fails ends the loop with false.
    		if(StringUtil.isEmpty(pattern) || _match(pattern, uri, 0, 0)) {
    			if(!c.matches(user)) {
    				return false;
    			}
    			if(c.isDeny()) {
    				return false;
    			}
    		}
    	}
        return true;
    }
    

    /*
     * Simple implementation of a wildcard match.
     */
    private static boolean _match(String pattern, String value, int valuePtr, int patternPtr) {
        // Compares literally, character by character, with '*' as the only wildcard, standing for
        // a run of characters; the value pointer comes before the pattern pointer in the
        // arguments.
        final int valueLen = value.length();
        final int patternLen = pattern.length();

        while(patternPtr<patternLen) {
        	if(pattern.charAt(patternPtr++) == '*') {
        		if(patternPtr==patternLen ) {
        			return true;
        		}
        		// Tries the rest of the pattern at each later start in the value: "*.json" against
        		// "a.json" fails at offset 0 and succeeds at offset 1.
        		do {
        			if(_match(pattern, value, valuePtr, patternPtr)) {
        				return true;
        			}
        		} while(++valuePtr<valueLen);
   				return false;
        	} else {
        		if(valuePtr==valueLen) {
        			return false;
        		}
				if(value.charAt(valuePtr) != pattern.charAt(patternPtr-1)) {
					return false;
				}
				valuePtr++;
        	}
        }
    	// The pattern is used up, so it matches only if the value is used up too; "/api" does not
    	// match "/api/x".
    	if(valuePtr>=valueLen) {
    		return true;
    	}
    	
    	return false;
    }
}
