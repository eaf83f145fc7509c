package com.pelmerio.j2ee.servlet.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.pelmerio.test.WebAppServer;

public class ProxyServletFilterTest {

	static final String[] PROXY = {"X-Forwarded-Proto", "https", "X-Forwarded-Port", "443", "X-Forwarded-Path", "/app"};

	@Test
	public void applicationSeesTheProxyAndRedirectsThroughIt() throws Exception {
		try(WebAppServer s = WebAppServer.webApp()) {
			WebAppServer.Response r = s.get("/social/preferences", PROXY);
			assertEquals(401, r.status);
			assertTrue(r.body().contains("action=\"/app/dwo_auth_post\""), r.body());
			assertTrue(r.body().contains("value=\"https://localhost/app/social/preferences\""), r.body());

			// A redirect elsewhere is replaced by the context root, sent as "/app/"
			byte[] form = "dwo_username=bob&dwo_password=bobpwd&dwo_redirect=http://elsewhere.example/".getBytes(StandardCharsets.UTF_8);
			r = s.send("POST", "/dwo_auth_post", form, PROXY);
			assertEquals(302, r.status);
			assertEquals("https://localhost/app/", r.header("Location"));
			// A relative redirect is taken from the folder of the request
			form = "dwo_username=bob&dwo_password=bobpwd&dwo_redirect=bye.html".getBytes(StandardCharsets.UTF_8);
			assertEquals("https://localhost/app/bye.html", s.send("POST", "/dwo_auth_post", form, PROXY).header("Location"));
		}
	}

	@Test
	public void initParametersAndEnabledFalse() throws Exception {
		HttpServlet echo = new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(req.getScheme()+" "+req.getServerPort()+" "+req.getContextPath()+" "+req.getRequestURL());
			}
		};
		try(WebAppServer s = WebAppServer.single(new ProxyServletFilter(), WebAppServer.params("scheme", "https", "serverName", "www.example.com", "serverPort", "8443", "contextPath", "app"), echo, null)) {
			assertEquals("https 8443 /app https://www.example.com:8443/app/a/b", s.get("/a/b").body());
			assertEquals("http 8080 /fwd http://www.example.com:8080/fwd/a/b", s.get("/a/b", "X-Forwarded-Proto", "http", "X-Forwarded-Port", "8080", "X-Forwarded-Path", "/fwd").body());
		}
		try(WebAppServer s = WebAppServer.single(new ProxyServletFilter(), WebAppServer.params("enabled", "false", "scheme", "https"), echo, null)) {
			String port = String.valueOf(new java.net.URL(s.url("/")).getPort());
			assertEquals("http "+port+" /pelmerio http://localhost:"+port+"/pelmerio/a/b", s.get("/a/b", PROXY).body());
		}
	}
}
