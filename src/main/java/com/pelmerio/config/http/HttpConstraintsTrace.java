package com.pelmerio.config.http;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.HttpServiceConstraints;

/**
 * This class implements a simple tracing of the constrain.
 * <p>
 * This can be used as a simple tracing tool at development time.
 * </p>
 */
public class HttpConstraintsTrace implements HttpServiceConstraints {
    
    /* (non-Javadoc)
     * @see com.pelmerio.commons.services.HttpServiceConstraints#canAccess(java.lang.String, com.pelmerio.commons.security.acl.User)
     */
    @Override
    public boolean canAccess(String uri, User user) {
    	// Trace the access and let the access pass
		Platform.log("Contraints: {0}, user: {1}", uri, user.getCn());
        // This only logs; access is always granted, whatever the URI or user.
        return true;
    }
}
