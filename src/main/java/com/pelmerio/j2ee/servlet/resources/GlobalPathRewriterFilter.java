/*
 * Subclasses supply the PathRewriter once in init, and each request then maps its path within the
 * context through it. A bare context root without a trailing slash is first redirected to its
 * slash form. When the rewriter returns a different path, the request is either redirected there
 * or forwarded inside the application, and any values the rewriter emits are stored as request
 * attributes. An unchanged path continues down the chain.
 */
package com.pelmerio.j2ee.servlet.resources;

import com.pelmerio.commons.services.path.PathRewriter;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.server.AbstractFilter;
import com.pelmerio.runtime.util.HttpUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that rewrites the request path and forwards or redirects to the new path.
 */
public abstract class GlobalPathRewriterFilter extends AbstractFilter {

	private PathRewriter rewriter;
 
	public PathRewriter getPathRewriter() {
		return rewriter;
	}
	
    /**
     * @see Filter#init(FilterConfig)
     */
    @Override
	public void init(FilterConfig filterConfig) throws ServletException {
    	rewriter = createPathRewriter();
    }

	protected abstract PathRewriter createPathRewriter();
    
	/**
	 * @see Filter#destroy()
	 */
    @Override
	public void destroy() {
	}


	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest)req;
		// This is the path relative to the context, made of the servlet path and the path info,
		// without the context path itself.
		String requestURI = PathUtil.concat(request.getServletPath(),request.getPathInfo());
		if(requestURI.equals("") || requestURI.equals("/")) {
			String uri = request.getRequestURI();
			if(!uri.endsWith("/")) {
				// This is a top level call, with no trailing slash
				((HttpServletResponse)res).sendRedirect(PathUtil.concat(HttpUtil.getContextUrl(request),"/"));
				return;
			}
		}
		        
        // The callback lets the rewriter store values as request attributes, which stay visible to
        // the forwarded target.
        String newURI = rewriter.rewrite(requestURI, new PathRewriter.RequestParams() {
			@Override
			public void put(String key, Object value) {
				request.setAttribute(key,value);
			}
		});
        
        if(!requestURI.equals(newURI)) {
        	String redirect = req.getParameter("redirect");
    		// Only the parameter value "true" selects a client redirect. Any other value forwards
    		// on the server, and the browser's URL stays as it was.
    		if(StringUtil.equals(redirect,"true")) {
              ((HttpServletResponse)res).sendRedirect(PathUtil.concat(HttpUtil.getContextUrl(request),newURI));
    		} else {
    	        req.getRequestDispatcher(newURI).forward(req, res);
    		}
        } else {
        	chain.doFilter(req, res);
        }
	}

}
