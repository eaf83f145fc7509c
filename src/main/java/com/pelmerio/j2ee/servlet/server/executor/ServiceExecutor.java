/*
 * Runs a batch of internal service requests, each described by a JSON object, and hands every
 * result to a subclass's handleResponse. execute calls beginExecute, dispatches each request
 * through executeServices, then drains any queued requests through an ExecutorQueue before
 * endExecute; failures in these hooks are logged, not thrown. A batch of one request, or a
 * subclass whose isSequential returns true, runs each service on the calling thread; otherwise
 * services are queued and run in parallel on a pool shared by all instances. Subclasses supply the
 * service context and the response handling.
 */
package com.pelmerio.j2ee.servlet.server.executor;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceMatcher;

import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A service executor is in charge of executing multiple HttpService in internal threads.
 * 
 * How it works:
 * <ol>
 * <li>It starts by executing each internal request one after the other. During this stage
 * the services use intermediate objects to return the values. 
 * <li>The results are returned asynchronously. 
 */
public abstract class ServiceExecutor {
	
	/**
	 * Keys for JSON request fields; within this class only REQ_URL is read, in the Request
	 * constructor.
	 */
	public static final String REQ_URL			= "u";
	public static final String REQ_METHOD		= "m";
	public static final String REQ_CHARENCODING	= "ce";
	public static final String REQ_HEADERS		= "h";		
	public static final String REQ_TEXT			= "t";
	public static final String REQ_BIN			= "b";
	
	public static final String RESP_INDEX		= "i";
	public static final String RESP_STATUS		= "s";
	public static final String RESP_HEADERS		= "h";		
	public static final String RESP_TEXT		= "t";
	public static final String RESP_BIN			= "b";
	public static final String RESP_ERROR		= "e";
	public static final String RESP_ERROR_MESSAGE		= "m";
	public static final String RESP_ERROR_STACK			= "s";
	
	public static final int ERROR_NONE			= 0;
	public static final int ERROR_EXCEPTION		= 1;
	
	/**
	 * Created lazily by getExecutorQueue only when a service is queued, so a sequential run leaves
	 * it null and execute skips the queue step.
	 */
	private ExecutorQueue queue;
	private HttpServiceFactories factories;
	/**
	 * Static, so one pool is shared by every ServiceExecutor; it is created on first use by
	 * getThreadPoolExecutor.
	 */
	private static ThreadPoolExecutor threadPoolExecutor; 

	/**
	 * Wrapper for an internal request
	 */
	public static class Request {
		private int requestIndex;
		private String path;
		private JsonObject jsonRequest;
		
		public Request(int requestIndex, JsonObject jsonRequest) {
			super();
			this.requestIndex = requestIndex;
			this.jsonRequest = jsonRequest;
			// Derives the service path from the URL by cutting off the query string and adding a
			// leading slash. Example: "api/items?id=4" becomes "/api/items".
			String path = jsonRequest.getAsString(REQ_URL);
			int qs = path.indexOf('?');
			if( qs>=0 ) {
				path = path.substring(0, qs);
			}
			if( !path.startsWith("/")) {
				path = '/'+path;
			}
			this.path = path;
		}
		
		public String getPath() {
			return path;
		}
		public int getRequestIndex() {
			return requestIndex;
		}
		public JsonObject getJsonJavaObject() {
			return jsonRequest;
		}
	}

	protected HttpServiceFactories getServiceFactories() {
		return factories;
	}
	
	protected boolean isDebug() {
		return false;
	}

	protected boolean isSequential() {
		return false;
	}

	/**
	 * A failure in beginExecute is logged and the batch goes ahead; endExecute runs in the finally
	 * block even when a service throws.
	 */
	public void execute(List<Request> requests) {
		try {
			beginExecute();
		} catch(Throwable t) {
			Platform.log(t);
		}
		try {
			// Execute the services
			executeServices(requests);

			// Execute the queued services if any
			if( queue!=null ) {
				queue.execute();
			}
		} finally {
			try {
				endExecute();
			} catch(Throwable t) {
				Platform.log(t);
			}
		}
	}

	protected void executeServices(List<Request> requests) {
		if( requests!=null ) {
			int count = requests.size();
			for( int idx=0; idx<count; idx++ ) {
				executeService(requests,idx);
			}
		}
	}

	protected void executeService(List<Request> requests,int serviceIndex) {
		Request request = requests.get(serviceIndex);
		HttpServiceMatcher matcher = findServiceMatcher(request);
		// Create a new servlet context
		HttpServiceContext context = createServiceContext(serviceIndex,request,matcher);
		try {
			// For one single task, execute it sequentially
			boolean seq = requests.size()==1 || isSequential();
			// Queued services do not run here; they wait until execute calls queue.execute after
			// every request has been dispatched.
			if(seq) {
				executeService(matcher, context);
			} else {
				getExecutorQueue().addToQueue(matcher,context);
			}
		} catch( Throwable ex ) {
			// Wraps any failure in a 500 error naming the service index; findServiceMatcher and
			// createServiceContext run before this try, so their errors propagate without this
			// wrapping.
			throw HttpServiceError.error500(ex,"Error while executing service {0}",serviceIndex);
		}
	}

	protected abstract HttpServiceContext createServiceContext(int serviceIndex, Request request, HttpServiceMatcher matcher);
	
	/**
	 * Runs one service between its hooks: failures in beginService and handleResponse are logged,
	 * a failure in the service itself becomes the context's error response, and endService always
	 * runs.
	 */
	protected void executeService(HttpServiceMatcher matcher, HttpServiceContext context) {
		try {
			beginService(context);
		} catch(Throwable t) {
			Platform.log(t);
		}
		try {
			try {
				getServiceFactories().service(context, matcher);
			} catch( Throwable t ) {
				// The error becomes the service's response, so handleResponse still reports it
				context.emitException(t);
			}
			
			try {
				handleResponse(matcher, context);
			} catch(Throwable t) {
				Platform.log(t);
			}
		} finally {
			try {
				endService(context);
			} catch(Throwable t) {
				Platform.log(t);
			}
		}
		
	}

	// Dump the whole hierarchy of exceptions
	protected String composeStackTrace(Throwable throwable) {
		StringBuilder b = new StringBuilder();
		Throwable t = throwable;
		// Avoid recursive causes
		for( int i=0; i<16; i++ ) {
			if( i>0 ) {
				// Stops when the chain ends or a cause points back to the first throwable, writing
				// at most 16 levels. Example: an exception with one cause yields two blocks joined
				// by a newline.
				if( t==null || t==throwable ) {
					break;
				}
				b.append('\n');
			}
			StackTraceElement[] stack = t.getStackTrace();
			b.append(t.getMessage());
			// Stack trace
			int max = 99; 
			// At most 99 frames are written per throwable; a stack of 99 or more frames also gets
			// a trailing "..." line.
			for( int j=0;j<stack.length&&j<max;j++ ) {
				StackTraceElement te = stack[j];
				b.append('\n');
				b.append("    ");
				b.append(te.toString());
			}
			if( stack.length>=max ) {
				b.append('\n');
				b.append("    ");
				b.append("  ...");
			}
			// Handle the cause
			t = t.getCause();
		}		
		return b.toString();
	}
	
	/**
	 * Matches the request path against the registered factories; null factories, an empty set or
	 * no match all end in a 500 error.
	 */
	protected HttpServiceMatcher findServiceMatcher(Request request) {
		HttpServiceFactories factories = getServiceFactories();
		if( factories!=null && !factories.isEmpty() ) {
			HttpServiceMatcher matcher = factories.match(request.getPath());
			if( matcher!=null ) {
				return matcher;
			}
		}
		throw HttpServiceError.error500("Cannot create service for request {0}, service index {1}",request.toString(),request.requestIndex);
	}
	
	protected abstract void handleResponse(HttpServiceMatcher matcher, HttpServiceContext context);

	public void beginExecute() {
	}

	public void endExecute() {
	}

	public void beginService(HttpServiceContext context) {
	}
	
	public void endService(HttpServiceContext context) {
	}
	
	protected ExecutorQueue getExecutorQueue() {
		if( queue==null ) {
			queue = new ExecutorQueue(this);
		}
   		return queue;
   	}

	/**
	 * Upper bound on workers started per ExecutorQueue run; the pool itself allows any number of
	 * threads, so this value is the effective limit.
	 */
	public int getMaximumThreads() {
		return 50;
	}

	public ThreadPoolExecutor getThreadPoolExecutor() {
		if( threadPoolExecutor==null ) {
			synchronized( ServiceExecutor.class ) {
				if( threadPoolExecutor==null ) {
					// With no core threads and a SynchronousQueue, each submitted task goes to an
					// idle thread or a new one, and idle threads end after 60 seconds.
					int corePoolSize = 0;
					// We check the maximum elsewhere
					int maximumPoolSize = Integer.MAX_VALUE;
					long keepAliveTime = 60L;
					threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, 
							new SynchronousQueue<Runnable>());
				}
			}
		}
		return threadPoolExecutor;
	}

	/**
	 * Called on the worker thread when an ExecuteService starts; termThread is called in its
	 * finally block, so it runs even when the worker stops with an error.
	 */
	public void initThread(ExecutorQueue.ExecuteService exe) {
	}

	public void termThread(ExecutorQueue.ExecuteService exe) {
	}
}
