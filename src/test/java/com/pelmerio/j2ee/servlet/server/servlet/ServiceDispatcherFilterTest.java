package com.pelmerio.j2ee.servlet.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.pelmerio.test.WebAppServer;

public class ServiceDispatcherFilterTest {

	/** A caller's filter: the "ok" and "boom" services of the servlet test. */
	static class CallerFilter extends ServiceDispatcherFilter {
		CallerFilter() {
			super(ServiceDispatcherServletTest.factories(""));
		}
	}

	@Test
	public void matchingPathIsServedOtherPathsGoDownTheChain() throws Exception {
		HttpServlet rest = new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("chain " + req.getPathInfo());
			}
		};
		try(WebAppServer s = WebAppServer.single(new CallerFilter(), WebAppServer.params("profiler", "true"), rest, null)) {
			int before = ServiceDispatcherServletTest.calls(ServiceDispatcherFilter.profilerServiceDispatcher);
			WebAppServer.Response r = s.get("/ok");
			assertEquals(200, r.status);
			assertEquals("\"/ok\"", r.body().trim());
			assertEquals(before+1, ServiceDispatcherServletTest.calls(ServiceDispatcherFilter.profilerServiceDispatcher));

			r = s.get("/boom");
			assertEquals(500, r.status);
			assertEquals("{\"code\":500,\"message\":\"boom\"}", r.body().trim());

			assertEquals("chain /other/ok", s.get("/other/ok").body());
		}
	}
}
