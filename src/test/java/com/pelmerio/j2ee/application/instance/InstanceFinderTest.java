/*
 * Checks that the instance id chosen per request keeps JSON store data apart. In the default setup
 * it comes from an "instance" URL parameter; once the context filter uses UrlInstanceFinder, it
 * comes from a "[[id]]" path segment.
 */
package com.pelmerio.j2ee.application.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.j2ee.application.PelmerioContextFilter;
import com.pelmerio.j2ee.application.PelmerioJ2EEApplication;
import com.pelmerio.platform.PelmerioContext;
import com.pelmerio.test.WebAppServer;

/**
 * The instance of a request, chosen by the context filter's instance finder.
 */
public class InstanceFinderTest {

	/**
	 * Header name/value pairs for the requests: a fixed Basic Authorization value and a JSON
	 * content type.
	 */
	private static final String[] BOB = { "Authorization", "Basic Ym9iOmJvYnB3ZA==", "Content-Type", "application/json" };

	@Test
	public void urlParameterChoosesTheInstance() throws Exception {
		try(WebAppServer s = WebAppServer.webApp()) {
			while(PelmerioJ2EEApplication.get().getState()==PelmerioJ2EEApplication.STATE.INITIALIZING) Thread.sleep(20);
			// The same database, store and key are written under instances a and b.
			s.send("PUT", "/jsonstore/sampledb/notes/u1?instance=a", "{\"json\":{\"who\":\"A\"}}".getBytes(), BOB);
			s.send("PUT", "/jsonstore/sampledb/notes/u1?instance=b", "{\"json\":{\"who\":\"B\"}}".getBytes(), BOB);
			assertTrue(s.get("/jsonstore/sampledb/notes/u1?instance=a", BOB).body().contains("\"who\":\"A\""));
			assertTrue(s.get("/jsonstore/sampledb/notes/u1?instance=b", BOB).body().contains("\"who\":\"B\""));
			// Without the parameter the default instance is used, which holds no u1, so the
			// request gives 404.
			assertEquals(404, s.get("/jsonstore/sampledb/notes/u1", BOB).status);
		}
	}

	@Test
	public void urlPathInstanceReachesTheJsonStore(@TempDir File dir) throws Exception {
		// override-web.xml sets the "instance-finder" parameter of the "context" filter to
		// UrlInstanceFinder.
		try(WebAppServer s = WebAppServer.webAppWith(dir, "override-web.xml", WebAppServer.filterParams("context", "instance-finder", UrlInstanceFinder.class.getName()))) {
			while(PelmerioJ2EEApplication.get().getState()==PelmerioJ2EEApplication.STATE.INITIALIZING) Thread.sleep(20);
			assertEquals(200, s.send("PUT", "/jsonstore/[[acme]]/sampledb/c/k1", "{\"json\":{\"a\":1}}".getBytes(), BOB).status);
			assertTrue(s.get("/jsonstore/[[acme]]/sampledb/c/k1", BOB).body().contains("\"a\":1"));
			// A document written under acme is not visible under globex.
			assertEquals(404, s.get("/jsonstore/[[globex]]/sampledb/c/k1", BOB).status);
			// no marker: the default instance, as before
			assertEquals(404, s.get("/jsonstore/sampledb/c/k1", BOB).status);
			assertEquals(200, s.send("PUT", "/jsonstore/sampledb/c/k1", "{\"json\":{\"a\":2}}".getBytes(), BOB).status);
			assertTrue(s.get("/jsonstore/sampledb/c/k1", BOB).body().contains("\"a\":2"));
		}
	}

	@Test
	public void urlPathGivesTheInstanceBetweenBrackets() throws Exception {
		// The probe prints the instance id that the filter put into the current PelmerioContext.
		HttpServlet probe = new HttpServlet() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(PelmerioContext.getUnchecked().getInstanceId());
			}
		};
		try(WebAppServer s = WebAppServer.single(new PelmerioContextFilter(), WebAppServer.params("instance-finder", UrlInstanceFinder.class.getName()), probe, null)) {
			// The segment between "[[" and "]]" is URL-decoded, so "%20" gives "a b".
			assertEquals("a b", s.get("/x/[[a%20b]]/y").body());
			// Without the closing "]]" no instance is found, and print writes the null id as
			// "null".
			assertEquals("null", s.get("/x/[[a%20b/y").body());
		}
	}
}
