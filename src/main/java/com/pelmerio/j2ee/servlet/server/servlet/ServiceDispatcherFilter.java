/*
 * Servlet filter that sends each request whose path matches one of its service factories to that
 * factory, and lets every other request continue down the filter chain. Init parameters and
 * setters supply the settings, and init also builds the server context that each request's service
 * context wraps. For a matched request, doFilter builds a context, installs the tracer, checks
 * authorization and pushes the context on the shared stack for the service call. Any failure is
 * emitted through the context, which is then closed. Subclasses can override authorization,
 * service invocation and context creation.
 */
package com.pelmerio.j2ee.servlet.server.servlet;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpServiceConstraints;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceMatcher;
import com.pelmerio.commons.services.HttpTracerService;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.profiler.HighResolutionTimerJava;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.j2ee.servlet.server.AbstractFilter;
import com.pelmerio.j2ee.servlet.server.http.ServletHttpServerContext;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ServiceDispatcherFilter extends AbstractFilter {
	
	/**
	 * Name of the profiler block timed around each dispatched service call.
	 */
	public static final String profilerServiceDispatcher = "ServiceDispatcherFilter";
	
	// Tracer
	private HttpTracerService tracerService;
	
	// Filter configuration
	private FilterConfig config;
	/**
	 * When set, this alone decides access and the anonymous flag is ignored.
	 */
	private HttpServiceConstraints constraints;
	
	// Internal variables
	private boolean denyAnonymous;
	/**
	 * Built in init and shared by every request's service context.
	 */
	private ServletHttpServerContext serverContext;
	/**
	 * A null or empty value means doFilter passes every request straight to the chain.
	 */
	private HttpServiceFactories factories;
	
	/**
	 * When true, the servlet path is put in front of the path info to form the matched URI;
	 * otherwise the path info alone is matched.
	 */
	private boolean useServletPath;

	/**
	 * Leaves factories null, so nothing is dispatched until setServiceFactories is called.
	 */
	public ServiceDispatcherFilter() {
		this.tracerService = Platform.getServiceUnchecked(HttpTracerService.class);
	}

	public ServiceDispatcherFilter(HttpServiceFactories factories) {
		this.factories = factories;
		this.tracerService = Platform.getServiceUnchecked(HttpTracerService.class);
	}

	public boolean isUseServletpath() {
		return useServletPath;
	}
	public void setUseServletpath(boolean useServletPath) {
		this.useServletPath = useServletPath;
	}
	public HttpServiceFactories getServiceFactories() {
		return factories;
	}
	public void setServiceFactories(HttpServiceFactories factories) {
		this.factories = factories;
	}
	public HttpServiceConstraints getConstraints() {
		return constraints;
	}
	public void setConstraints(HttpServiceConstraints constraints) {
		this.constraints = constraints;
	}
	public HttpServerContext getServerContext() {
		return serverContext;
	}
	public FilterConfig getFilterConfig() {
		return this.config;
	}
	
	// ===========================================================
	// Filter init
	// ===========================================================

	@Override
	public void init(FilterConfig config) throws ServletException {
		this.config = config;
		
		this.serverContext = new ServletHttpServerContext(config.getServletContext());
		
		// Install the profiler
		if( StringUtil.equals(getInitParameter(config, "profiler"), "true") ) {
			// Only the exact value "true" starts the profiler; doFilter times service calls
			// whenever Profiler.isEnabled() reports true.
			Profiler.startProfiler( new HighResolutionTimerJava() );
		}

		{
			String useServletPathParam = getInitParameter(config, "useServletPath");
			// An absent or empty parameter keeps the current value, so a value set earlier through
			// the setter survives; any non-empty value other than "true" turns it off.
			if(StringUtil.isNotEmpty(useServletPathParam)) {
				setUseServletpath( StringUtil.equals(useServletPathParam,"true") );
			}
		}
		{
			String anon = getInitParameter(config, "anonymous");
			if(StringUtil.isNotEmpty(anon)) {
				// Only "false" denies anonymous users. Any other non-empty value allows them, and
				// an absent parameter keeps the default of allowing them. The flag matters only
				// when no constraints are set.
				this.denyAnonymous = StringUtil.equals(anon,"false");
			}
		}
	}

	@Override
	public void destroy() {
	}

	// ===========================================================
	// Dispatch processing
	// ===========================================================

	@Override
	public void doFilter(ServletRequest _request, ServletResponse _response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)_request;
		HttpServletResponse response = (HttpServletResponse)_response;

		HttpServiceFactories factories = getServiceFactories();
		// Without factories there is nothing to match, so the request falls through to
		// chain.doFilter below.
		if(factories!=null && !factories.isEmpty()) {
			String sp = request.getServletPath();
			String pi = request.getPathInfo();
			
			// For example, servlet path "/api" and path info "/users/1" are joined with '/' when
			// useServletPath is on; when it is off, "/users/1" is used. Path info can be null, and
			// a null or empty URI falls through to the chain.
			String uri = isUseServletpath() ? PathUtil.concat(sp,pi,'/') : pi;
			if(StringUtil.isNotEmpty(uri)) {
		    	HttpServiceMatcher m = factories.match(uri);
		    	if(m!=null) {
		    		// The buffer size must be set before any content is written, so it comes
		    		// first; the size is the one ServiceDispatcherServlet defines.
		    		response.setBufferSize(ServiceDispatcherServlet.HTTP_BUFFER_SIZE);
					ServletServiceContext context = createServiceContext(this.serverContext, uri, request, response);
					try {
						// Install the tracer
						if(tracerService!=null) {
							// Installed before authorization, so the tracer is already on the
							// context when an unauthorized error is emitted.
							tracerService.installTracer(context);
						}
						if(!isRequestAuthorized(context.getUri(), context.getUser())) {
							// Thrown rather than returned, so the catch below reports it through
							// the context like any other failure.
							throw HttpServiceError.errorUnauthorized();
						}
						
						// Pushed only after authorization passes; the pop in the finally keeps the
						// shared context stack balanced even when the service throws.
						AbstractHttpServiceContext.push(context);
						try {
							if(Profiler.isEnabled()) {
								ProfilerAggregator agg = Profiler.startProfileBlock(profilerServiceDispatcher,null);
								long ts = Profiler.getCurrentTime();
								try {
								    // The matcher found above is reused, so the URI is not matched
								    // twice.
								    service(context, factories, m);
								} finally {
									Profiler.endProfileBlock(agg, ts);
								}
							} else {
								service(context, factories, m);
							}
						} finally {
							AbstractHttpServiceContext.pop();
						}
					} catch(Throwable ex) {
						// Every Throwable, including Errors and the unauthorized error, is turned
						// into a response here instead of reaching the container.
						context.emitException(ex);
			        } finally {
			        	// Close runs on success and failure alike, after any error has been
			        	// emitted.
			        	context.close();
					}
		            // A request handled here must not also continue down the chain.
		            return;
		    	}
			}
		}
		
		chain.doFilter(_request,_response);
	}

	/**
	 * When constraints are set, their canAccess result decides. Without them, only an anonymous
	 * user is refused, and only when denyAnonymous is set; the user must then be non-null, since
	 * isAnonymous is called on it.
	 */
	protected boolean isRequestAuthorized(String uri, User user) {
		HttpServiceConstraints c = getConstraints();
		if(c!=null) {
			return c.canAccess(uri,user);
		} else {
			if(user.isAnonymous()) {
				if(denyAnonymous) {
					return false;
				}
			}
			// Else, allow
			return true;
		}
	}
	/**
	 * Hook for subclasses to wrap the factory call; by default the context and matcher go straight
	 * to the factories.
	 */
	protected void service(AbstractHttpServiceContext context, HttpServiceFactories factories, HttpServiceMatcher matcher) throws ServletException, IOException {
	    factories.service(context,matcher);
	}
    /**
     * Hook for subclasses to supply a different ServletServiceContext subtype.
     */
    protected ServletServiceContext createServiceContext(ServletHttpServerContext applicationContext, String uri, HttpServletRequest request, HttpServletResponse response) {
    	return new ServletServiceContext(applicationContext, uri, request, response);
    }
}
