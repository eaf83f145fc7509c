/*
 * Service context for one sub-request of a batch, built on a MultiHttpServletRequest and
 * MultiHttpServletResponse. It keeps the sub-request's position in the batch and a PathRewriter,
 * and narrows the request and response getters to the multi types so callers need no casts.
 */
package com.pelmerio.j2ee.servlet.server.executor;

import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.path.PathRewriter;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;
import com.pelmerio.j2ee.servlet.server.servlet.MultiHttpServletRequest;
import com.pelmerio.j2ee.servlet.server.servlet.MultiHttpServletResponse;

import java.io.IOException;

/**
 * Specialized service context to handle path rewriting
 *
 */
public class MultiServiceContext extends ServletServiceContext {
    
    private int serviceIndex;
    private PathRewriter rewriter;
    
    /**
     * Returns uri as given, so the parent context is built on the uri passed to the constructor.
     */
    private static String rewriteUri(PathRewriter rewriter, String uri) {
    	return uri;
    }
    
	public MultiServiceContext(HttpServerContext applicationContext, int serviceIndex, String uri, MultiHttpServletRequest request, MultiHttpServletResponse response, PathRewriter rewriter) throws IOException {
	    super(applicationContext, rewriteUri(rewriter,uri), request, response);
	    this.serviceIndex = serviceIndex;
	    this.rewriter = rewriter;
    }
	
    public int getServiceIndex() {
    	return serviceIndex;
    }
    
	public PathRewriter getRewriter() {
	    return rewriter;
    }
	
	/**
	 * The constructor accepts only a MultiHttpServletRequest and passes it to the parent, so this
	 * cast matches that type.
	 */
	@Override
    public MultiHttpServletRequest getHttpRequest() {
	    return (MultiHttpServletRequest)super.getHttpRequest();
    }
	
	@Override
    public MultiHttpServletResponse getHttpResponse() {
	    return (MultiHttpServletResponse)super.getHttpResponse();
    }
	
	
}
