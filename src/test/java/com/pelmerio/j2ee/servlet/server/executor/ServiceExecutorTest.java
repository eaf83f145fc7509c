package com.pelmerio.j2ee.servlet.server.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.HttpServiceMatcher;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceFactory;

public class ServiceExecutorTest {

	/** A caller's executor: "run/<x>" answers x after a short wait, "missing" is a 404, "boom" fails. */
	static class CallerExecutor extends ServiceExecutor {
		final Map<Integer,String> responses = new ConcurrentHashMap<Integer,String>();
		final AtomicInteger running = new AtomicInteger(), maxRunning = new AtomicInteger(), hooks = new AtomicInteger();
		final HttpServiceFactories factories = new HttpServiceFactories(new HttpServiceFactory[] { new RestServiceFactory("") {
			@Override
			protected void createServicesBinders(List<RestServiceBinder> binders) {
				binders.add(new RestServiceBinder(new String[] {"run", "*"}) {
					@Override
					public HttpService createService(HttpServiceContext context, String[] parts) {
						return new HttpService() {
							@Override
							public void service(HttpServiceContext ctx) throws Exception {
								maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
								Thread.sleep(100);
								running.decrementAndGet();
								ctx.emitJson(parts[1]);
							}
						};
					}
				});
				binders.add(new RestServiceBinder(new String[] {"missing"}) {
					@Override
					public HttpService createService(HttpServiceContext context, String[] parts) {
						throw HttpServiceError.errorNotFound("No {0}", "missing");
					}
				});
				binders.add(new RestServiceBinder(new String[] {"boom"}) {
					@Override
					public HttpService createService(HttpServiceContext context, String[] parts) {
						throw new IllegalStateException("boom");
					}
				});
			}
		}});

		@Override
		protected HttpServiceFactories getServiceFactories() {
			return factories;
		}
		@Override
		public int getMaximumThreads() {
			return 2;
		}
		@Override
		protected HttpServiceContext createServiceContext(int serviceIndex, Request request, HttpServiceMatcher matcher) {
			return new Context(serviceIndex, request.getPath());
		}
		@Override
		protected void handleResponse(HttpServiceMatcher matcher, HttpServiceContext context) {
			Context c = (Context)context;
			responses.put(c.index, c.status + " " + c.json + " " + (Thread.currentThread()==caller ? "inline" : "pooled"));
		}
		// Failing hooks are only logged
		@Override
		public void beginExecute() {
			hooks.incrementAndGet();
			throw new IllegalStateException("beginExecute");
		}
		@Override
		public void endExecute() {
			hooks.incrementAndGet();
			throw new IllegalStateException("endExecute");
		}
		@Override
		public void beginService(HttpServiceContext context) {
			hooks.incrementAndGet();
			throw new IllegalStateException("beginService");
		}
		@Override
		public void endService(HttpServiceContext context) {
			hooks.incrementAndGet();
			throw new IllegalStateException("endService");
		}
		Thread caller = Thread.currentThread();
	}

	static class Context extends AbstractHttpServiceContext {
		final int index;
		final String uri;
		int status = 200;
		Object json;
		Context(int index, String uri) { this.index = index; this.uri = uri; }
		public String getMethod() { return "GET"; }
		public boolean isGet() { return true; }
		public String getUri() { return uri; }
		public String getHeader(String name) { return null; }
		public String getParameter(String name) { return null; }
		public String getContentType() { return null; }
		public InputStream getInputStream() { return null; }
		public User getUser() { return User.ANONYMOUS_USER; }
		public void setStatus(int status) { this.status = status; }
		public void emitJson(Object json) { this.json = json instanceof JsonObject ? ((JsonObject)json).get("message") : json; }
		public void emitStream(InputStream is, String contentType) { }
		public void close() { }
	}

	static List<ServiceExecutor.Request> requests(String... urls) {
		List<ServiceExecutor.Request> list = new ArrayList<ServiceExecutor.Request>();
		for(String u: urls) {
			JsonObject o = new JsonObject();
			o.put(ServiceExecutor.REQ_URL, u);
			list.add(new ServiceExecutor.Request(list.size(), o));
		}
		return list;
	}

	@Test
	public void oneRequestRunsInline() {
		CallerExecutor ex = new CallerExecutor();
		ex.execute(requests("run/a?x=1"));
		assertEquals("{0=200 a inline}", ex.responses.toString());
		assertEquals(4, ex.hooks.get());
	}

	@Test
	public void severalRunPooledAtMostMaximumThreadsErrorsIncluded() {
		CallerExecutor ex = new CallerExecutor();
		ex.execute(requests("/run/0", "run/1", "run/2", "missing", "run/4", "boom", "run/6"));
		assertEquals(7, ex.responses.size());
		for(int i: Arrays.asList(0, 1, 2, 4, 6)) {
			assertEquals("200 " + i + " pooled", ex.responses.get(i));
		}
		assertEquals("404 No missing pooled", ex.responses.get(3));
		assertEquals("500 boom pooled", ex.responses.get(5));
		assertEquals(2, ex.maxRunning.get());
		assertEquals(2 + 7*2, ex.hooks.get());
		assertTrue(ex.running.get()==0);
	}
}
