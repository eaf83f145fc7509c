package com.pelmerio.j2ee.servlet.authentication;

import static com.pelmerio.test.WebAppServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.commons.Platform;
import com.pelmerio.test.WebAppServer;

public class BasicAndAutoLoginTest {

	static String basic(String userPwd) {
		return "Basic " + Base64.getEncoder().encodeToString(userPwd.getBytes());
	}

	public static class UserServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(Platform.getService(AuthenticationService.class).getUser(req).getDn());
		}
	}

	@Test
	public void basicLogin(@TempDir File dir) throws Exception {
		String xml = filterParams("authentication", "realm", "Sample").replace("</filter-name>", "</filter-name><filter-class>" + BasicAuthenticationFilter.class.getName() + "</filter-class>");
		try(WebAppServer s = webAppWith(dir, "override-web.xml", xml)) {
			assertEquals("Basic realm=\"Sample\"", s.get("/me/preferences").header("WWW-Authenticate"));
			assertTrue(s.get("/mobile/validate", "Authorization", basic("bob:bobpwd")).body().contains("\"dn\":\"bob\""));
			WebAppServer.Response r = s.get("/me/preferences", "Authorization", basic("bob:bad"));
			assertEquals(401, r.status);
			assertEquals("Basic realm=\"Sample\"", r.header("WWW-Authenticate"));
		}
		try(WebAppServer s = single(new BasicAuthenticationFilter(), null, new UserServlet(), null)) {
			assertEquals("Basic realm=\"Pelmerio\"", s.get("/x").header("WWW-Authenticate"));
		}
	}

	@Test
	public void autoLoginOnlyInDevelopment() throws Exception {
		try {
			System.setProperty("dwo.development", "true");
			try(WebAppServer s = single(new AuthenticationFilter(), params("modes", "auto", "auto-user", "alice"), new UserServlet(), null)) {
				assertEquals("alice", s.get("/x").body());
			}
			System.setProperty("dwo.development", "false");
			try(WebAppServer s = single(new AuthenticationFilter(), params("modes", "auto,basic", "auto-user", "alice"), new UserServlet(), null)) {
				assertEquals(401, s.get("/x").status);
			}
		} finally {
			System.clearProperty("dwo.development");
		}
	}
}
