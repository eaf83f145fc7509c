package com.pelmerio.j2ee.servlet.authentication;

import static com.pelmerio.test.WebAppServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.j2ee.servlet.authentication.handler.AbstractTokenAuthenticationHandler;
import com.pelmerio.test.WebAppServer;
import com.pelmerio.test.WebAppServer.Response;

public class FormLoginTest {

	static Response login(WebAppServer s, String fields) throws Exception {
		return s.send("POST", "/dwo_auth_post", ("dwo_username=bob&" + fields).getBytes(), "Content-Type", "application/x-www-form-urlencoded");
	}

	static boolean isUser(WebAppServer s, String dn) throws Exception {
		return s.get("/mobile/validate").body().contains("\"dn\":\"" + dn + "\"");
	}

	/** Prints the password that the authentication filter read from the token. */
	public static class PasswordServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(((HttpClient.BasicAuthenticator)req.getAttribute(AbstractTokenAuthenticationHandler.BASIC_AUTHENTICATOR)).getPassword());
		}
	}

	@Test
	public void formLoginAndLogout() throws Exception {
		try(WebAppServer s = webApp()) {
			Response r = s.get("/me/preferences");
			assertEquals(401, r.status);
			assertEquals("authrequired", r.header("x-dwo-auth-msg"));
			assertTrue(r.body().contains("/pelmerio/dwo_auth_post"));
			assertTrue(login(s, "dwo_password=bobpwd&dwo_redirect=/pelmerio/me/preferences").header("Location").endsWith("/pelmerio/me/preferences"));
			assertTrue(isUser(s, "bob"));
			// login-param forces the form only for anonymous users, logout-param logs out
			assertTrue(s.get("/mobile/validate?x=1&logout&b=2").header("Location").endsWith("/pelmerio/mobile/validate?x=1&b=2"));
			assertTrue(isUser(s, "anonymous"));
			assertEquals("authrequired", s.get("/mobile/validate?login").header("x-dwo-auth-msg"));
			login(s, "dwo_password=bobpwd");
			assertTrue(s.get("/mobile/validate?logout=1").header("Location").endsWith("/pelmerio/mobile/validate"));
			assertTrue(isUser(s, "anonymous"));
		}
	}

	@Test
	public void formRules() throws Exception {
		try(WebAppServer s = webApp()) {
			assertTrue(login(s, "dwo_password=bobpwd&dwo_redirect=http://evil.example/x").header("Location").endsWith("/pelmerio/"));
			assertTrue(login(s, "dwo_password=bobpwd").header("Location").endsWith("/pelmerio/"));
			Response r = login(s, "dwo_password=bad&dwo_redirect=/pelmerio/");
			assertEquals(401, r.status);
			assertTrue(r.body().contains("Invalid user/password") && r.body().contains("value=\"bob\""));
			assertEquals("{\"login\":\"success\",\"user\":\"bob\"}", login(s, "dwo_password=bobpwd&dwo_output_format=JSON").body().replaceAll("\\s", ""));
			r = login(s, "dwo_password=bad&dwo_output_format=JSON");
			assertEquals(401, r.status);
			assertTrue(r.body().replaceAll("\\s", "").startsWith("{\"login\":\"failed\",\"failure\":"));
		}
	}

	@Test
	public void cookieToken(@TempDir File dir) throws Exception {
		try(WebAppServer s = webAppWith(dir, "override-web.xml", filterParams("authentication", "sessionToken", "false", "expires", "1s", "logout-redirect", "/pelmerio/bye.html"))) {
			login(s, "dwo_password=bobpwd");
			String token = s.getCookies().get("PELMERIO_AUTH");
			assertFalse(token.contains("bob"));
			assertTrue(isUser(s, "bob"));
			// A digit, not a letter: Jetty's header cache would take a change of case for the same value
			s.getCookies().put("PELMERIO_AUTH", (token.charAt(0)=='0' ? "1" : "0") + token.substring(1));
			assertTrue(isUser(s, "anonymous"));
			login(s, "dwo_password=bobpwd");
			assertTrue(s.get("/mobile/validate?logout").header("Location").endsWith("/pelmerio/bye.html"));
			assertNull(s.getCookies().get("PELMERIO_AUTH"));
			login(s, "dwo_password=bobpwd");
			Thread.sleep(1500);
			assertTrue(isUser(s, "anonymous"));
		}
	}

	@Test
	public void passwordWithSeparatorsSurvivesTheTokenWithoutExpiry(@TempDir File dir) throws Exception {
		String beans = HandlersTest.sample("WEB-INF/pelmerio-beans.xml").replace(">bobpwd<", ">b|o;b<");
		String web = filterParams("authentication", "expires", "0").replace("</web-app>", "<servlet><servlet-name>pwd</servlet-name><servlet-class>"
				+ PasswordServlet.class.getName() + "</servlet-class></servlet><servlet-mapping><servlet-name>pwd</servlet-name><url-pattern>/pwd</url-pattern></servlet-mapping></web-app>");
		try(WebAppServer s = webAppWith(dir, "WEB-INF/pelmerio-beans.xml", beans, "override-web.xml", web)) {
			login(s, "dwo_password=b%7Co%3Bb");
			Response r = s.get("/pwd");
			assertEquals(200, r.status, r.body());
			assertEquals("b|o;b", r.body());
		}
	}
}
