/*
 * HTTP servlet that passes every request to its service factories. It derives a URI from the
 * request path, builds a service context, installs the tracer and checks authorization. It then
 * matches the URI and calls the matched service while the context is pushed on the shared stack.
 * Any Throwable is emitted through the context, which is always closed afterwards. Init parameters
 * set whether the servlet path is part of the URI and whether anonymous users are denied when no
 * constraints exist. Subclasses can override matching, invocation, context creation and
 * authorization.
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
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.j2ee.servlet.server.AbstractHttpServlet;
import com.pelmerio.j2ee.servlet.server.http.ServletHttpServerContext;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceDispatcherServlet extends AbstractHttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Name of the profiler block timed around each service call.
	 */
	public static final String profilerServiceDispatcher = "ServiceDispatcherServlet";
	
	// Set to a default value (8K)
	public static int HTTP_BUFFER_SIZE = 8192; 
	
	// Tracer
	private HttpTracerService tracerService;
	
	// Internal variables
	private ServletHttpServerContext applicationContext;
	/**
	 * A null or empty value makes service return without writing a response.
	 */
	private HttpServiceFactories factories;
	/**
	 * Defaults to false, so anonymous users are allowed unless the anonymous init parameter is
	 * "false".
	 */
	private boolean denyAnonymous;
	
	/**
	 * When true, the servlet path stays in the URI computed by getRequestURI.
	 */
	private boolean useServletPath;
	/**
	 * When set, this alone decides access and denyAnonymous is ignored.
	 */
	private HttpServiceConstraints constraints;

	/**
	 * Leaves factories null, so every request returns without output until setServiceFactories is
	 * called.
	 */
	public ServiceDispatcherServlet() {
	}

	public ServiceDispatcherServlet(HttpServiceFactories factories) {
		this.factories = factories;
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
	public HttpServerContext getApplicationContext() {
		return this.applicationContext;
	}

	// ===========================================================
	// Servlet init
	// ===========================================================

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.applicationContext = new ServletHttpServerContext(config.getServletContext());
		// Looked up here rather than in a constructor, so tracerService stays null before init; a
		// null tracer is skipped for each request.
		this.tracerService = Platform.getServiceUnchecked(HttpTracerService.class);
		
		{
			String useServletPathParam = getInitParameter(config, "useServletPath");
			// An empty or absent value keeps the current setting; any non-empty value other than
			// "true" turns it off.
			if(StringUtil.isNotEmpty(useServletPathParam)) {
				setUseServletpath( StringUtil.equals(useServletPathParam,"true") );
			}
		}
		{
			String anon = getInitParameter(config, "anonymous");
			if(StringUtil.isNotEmpty(anon)) {
				// Only "false" denies anonymous users; other non-empty values allow them, and an
				// absent one keeps the default.
				this.denyAnonymous = StringUtil.equals(anon,"false");
			}
		}
	}

	@Override
	public void destroy() {
	    super.destroy();
	}

	// ===========================================================
	// Servlet processing
	// ===========================================================

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,	IOException {
		HttpServiceFactories factories = getServiceFactories();
		// Returns before touching the response, so the container sends its default reply.
		if(factories==null || factories.isEmpty()) {
			return;
		}
		String uri = getRequestURI(request);
		// Set before any output is written, as the servlet API requires.
		response.setBufferSize(HTTP_BUFFER_SIZE);
		AbstractHttpServiceContext context = createServiceContext(this.applicationContext, uri, request, response);
		try {
			// Install the tracer
			if(tracerService!=null) {
				tracerService.installTracer(context);
			}
			// Authorization runs before matching, so an unauthorized request to an unknown URI
			// gets the unauthorized error rather than a bad request.
			if(!isRequestAuthorized(context.getUri(), context.getUser())) {
				throw HttpServiceError.errorUnauthorized();
			}
			
			// Popped in the finally below, so the shared stack stays balanced when the service
			// throws.
			AbstractHttpServiceContext.push(context);
			try {
				if(Profiler.isEnabled()) {
					ProfilerAggregator agg = Profiler.startProfileBlock(profilerServiceDispatcher,null);
					long ts = Profiler.getCurrentTime();
					try {
					    service(context, factories);
					} finally {
						Profiler.endProfileBlock(agg, ts);
					}
				} else {
					service(context, factories);
				}
			} finally {
				AbstractHttpServiceContext.pop();
			}
		} catch(Throwable ex) {
			// Catches everything, including the bad-request and unauthorized errors thrown above,
			// and reports it through the context instead of passing it to the container.
			context.emitException(ex);
        } finally {
        	context.close();
		}
	}
	
	/**
	 * Same rule as ServiceDispatcherFilter: constraints decide when set; otherwise only anonymous
	 * users are refused, and only when denyAnonymous is set. The user must be non-null when there
	 * are no constraints.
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
	
	protected void service(AbstractHttpServiceContext context, HttpServiceFactories factories) throws ServletException, IOException {
		// No match becomes a bad-request error naming the URI, which the outer service emits
		// through the context.
		HttpServiceMatcher matcher = factories.match(context.getUri());
		if(matcher==null) {
			throw HttpServiceError.errorBadRequest("Cannot find a service that matches {0}", context.getUri());
		}
	    service(context,factories,matcher);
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

    // Get the URI location without the context path, and without the servlet path unless useServletPath is set
    protected String getRequestURI(HttpServletRequest request) {
		String sp = request.getServletPath();
    	String cp = request.getContextPath();
    	// Example: context path "/app", servlet path "/svc" and request URI "/app/svc/users/1"
    	// give pos 8 and "/users/1", or pos 4 and "/svc/users/1" with useServletPath. The request
    	// URI is not decoded, and substring expects it to begin with the context and servlet
    	// paths.
    	int pos = cp.length() + (isUseServletpath() ? 0 : sp.length());
		String reqUri = request.getRequestURI();
    	return reqUri.substring(pos);
    }
}
