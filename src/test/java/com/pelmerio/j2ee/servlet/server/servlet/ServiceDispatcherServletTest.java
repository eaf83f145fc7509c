package com.pelmerio.j2ee.servlet.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceFactory;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.test.WebAppServer;

public class ServiceDispatcherServletTest {

	/** "ok" answers the URI it was given, "boom" fails with a plain exception. */
	static HttpServiceFactories factories(String pathInfo) {
		return new HttpServiceFactories(new HttpServiceFactory[] { new RestServiceFactory(pathInfo) {
			@Override
			protected void createServicesBinders(List<RestServiceBinder> binders) {
				binders.add(new RestServiceBinder(new String[] {"ok"}) {
					@Override
					public HttpService createService(HttpServiceContext context, String[] parts) {
						return new HttpService() {
							@Override
							public void service(HttpServiceContext ctx) {
								ctx.emitJson(ctx.getUri());
							}
						};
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
	}

	static int calls(String block) {
		String s = Profiler.startProfileBlock(block, null).toString();
		return Integer.parseInt(s.substring(s.indexOf(": ")+2, s.indexOf(" calls")));
	}

	@Test
	public void sampleWebAppDispatchesToTheMatchingService() throws Exception {
		try(WebAppServer s = WebAppServer.webApp("dwo-profiler", "true")) {
			String bob = "Basic " + Base64.getEncoder().encodeToString("bob:bobpwd".getBytes());
			int before = calls(ServiceDispatcherServlet.profilerServiceDispatcher);
			WebAppServer.Response r = s.get("/mobile/validate", "Authorization", bob);
			assertEquals(200, r.status);
			assertEquals("{\"dn\":\"bob\",\"cn\":\"Bob User\"}", r.body().trim());
			assertEquals(before+1, calls(ServiceDispatcherServlet.profilerServiceDispatcher));

			r = s.get("/mobile/nothing", "Authorization", bob);
			assertEquals(400, r.status);
			assertEquals("application/json;charset=utf-8", r.header("Content-Type"));
			assertEquals("{\"code\":400,\"message\":\"Cannot find a service that matches /nothing\"}", r.body().trim());
		}
	}

	@Test
	public void anonymousConstraintsErrorsAndServletPath() throws Exception {
		// anonymous=false without constraints refuses the anonymous user
		try(WebAppServer s = WebAppServer.single(null, null, new ServiceDispatcherServlet(factories("")), WebAppServer.params("anonymous", "false"))) {
			WebAppServer.Response r = s.get("/ok");
			assertEquals(401, r.status);
			assertEquals("{\"code\":401,\"message\":\"Unauthorized\"}", r.body().trim());
		}
		// constraints decide (anonymous=false is then not used); a failure is a 500 with its message
		ServiceDispatcherServlet servlet = new ServiceDispatcherServlet(factories(""));
		servlet.setConstraints((uri, user) -> !uri.equals("/boom/denied"));
		try(WebAppServer s = WebAppServer.single(null, null, servlet, WebAppServer.params("anonymous", "false"))) {
			assertEquals("\"/ok\"", s.get("/ok").body().trim());
			assertEquals(401, s.get("/boom/denied").status);
			WebAppServer.Response r = s.get("/boom");
			assertEquals(500, r.status);
			assertEquals("{\"code\":500,\"message\":\"boom\"}", r.body().trim());

			// useServletPath=true matches on servlet path + path info
			ServletHolder h = new ServletHolder(new ServiceDispatcherServlet(factories("svc")));
			h.setInitParameter("useServletPath", "true");
			s.getContext().addServlet(h, "/svc/*");
			assertEquals("\"/svc/ok\"", s.get("/svc/ok").body().trim());
		}
	}
}
