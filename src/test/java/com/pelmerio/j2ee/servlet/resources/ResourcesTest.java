package com.pelmerio.j2ee.servlet.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.pelmerio.test.WebAppServer;

public class ResourcesTest {

	@Test
	public void filesComeBackRewrittenAndLibsPathIsForwarded() throws Exception {
		try(WebAppServer s = WebAppServer.webApp()) {
			WebAppServer.Response r = s.get("/");
			assertEquals("text/html", r.header("Content-Type"));
			assertTrue(r.body().contains("<script src=\"/pelmerio/pelmerio-libs/pelmerio.js\">"), r.body());

			String js = "var pelmerioLibs = \"/pelmerio/pelmerio-libs/\";";
			r = s.get("/pelmerio-libs/pelmerio.js");
			assertEquals("text/javascript", r.header("Content-Type"));
			assertEquals(js, r.body().trim());
			assertEquals(js, s.get("/$pelmerio-libs/pelmerio.js").body().trim());
			assertEquals(s.url("/pelmerio-libs/pelmerio.js"), s.get("/$pelmerio-libs/pelmerio.js?redirect=true").header("Location"));
			assertEquals(404, s.get("/missing.html").status);

			// The bare context root, when the container hands it on
			s.getContext().setAllowNullPathInfo(true);
			r = s.send("GET", "", null);
			assertEquals(302, r.status);
			assertEquals(s.url("/"), r.header("Location"));
		}
	}

	@Test
	public void welcomeFileAndResourcePath() throws Exception {
		try(WebAppServer s = WebAppServer.single(null, null, new PelmerioAppResourcesServlet(), WebAppServer.params("resource-path", "WEB-INF", "welcome-file", "web.xml"))) {
			s.getContext().stop();
			s.getContext().setResourceBase(WebAppServer.WEBAPP);
			s.getContext().start();
			WebAppServer.Response r = s.get("/");
			assertEquals("application/xml", r.header("Content-Type"));
			assertTrue(r.body().contains("<web-app"), r.body());
			assertTrue(s.get("/pelmerio.properties").body().contains("dwo.auth.expires"));
			assertEquals(404, s.get("/index.html").status);
		}
	}

	@Test
	public void aliasIsRewrittenAcrossBufferGrowth() throws Exception {
		final StringBuilder b = new StringBuilder();
		for(int i=0; i<3000; i++) {
			b.append("$pelmerio-libs").append(i).append(' ');
		}
		HttpServlet servlet = new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				PrintWriter w = resp.getWriter();
				w.print(b);
				w.print("$pelmerio-libs");
			}
		};
		try(WebAppServer s = WebAppServer.single(new PelmerioLibsRewritingFilter(), null, servlet, null)) {
			assertEquals(b.toString().replace("$pelmerio-libs", "/pelmerio-libs/")+"/pelmerio-libs/", s.get("/").body());
		}
	}
}
