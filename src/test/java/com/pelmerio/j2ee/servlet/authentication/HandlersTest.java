package com.pelmerio.j2ee.servlet.authentication;

import static com.pelmerio.test.WebAppServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.config.security.UserServiceStatic;
import com.pelmerio.j2ee.authentication.oauth2.OAuth20Dance;
import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandler;
import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandlerFactory;
import com.pelmerio.j2ee.servlet.authentication.handler.OAuth2Handler;
import com.pelmerio.test.WebAppServer;

public class HandlersTest {

	static final AtomicInteger refreshes = new AtomicInteger();

	/** A caller's OAuth2 handler: the provider sends the user back to /oauth_callback?user=..&refresh=.. */
	public static class TestOAuth2Handler extends OAuth2Handler {
		@Override
		public OAuth20Dance getDance() {
			return new OAuth20Dance() {
				@Override
				public OAuthTokenWithUserDn refreshToken(HttpServletRequest req, HttpServletResponse resp, OAuthTokenWithUserDn token) throws ServletException {
					if(!"r1".equals(token.getRefreshToken())) throw new ServletException("Refresh refused");
					refreshes.incrementAndGet();
					return new OAuthTokenWithUserDn(token.getUserDn(), "a2", "r2", System.currentTimeMillis()+60000);
				}
			};
		}
		@Override
		public boolean processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			if(!req.getRequestURI().endsWith("/oauth_callback")) return false;
			writeOAuth2Token(req, resp, new OAuthTokenWithUserDn(req.getParameter("user"), "a1", req.getParameter("refresh"), 1));
			String page = loadRedirectPage(req, resp);
			resp.sendRedirect(page!=null ? page : req.getContextPath() + "/");
			return true;
		}
		@Override
		public boolean authenticate(HttpServletRequest req, HttpServletResponse resp, String redirectUrl) throws IOException {
			saveRedirectPage(req, resp, redirectUrl);
			resp.sendRedirect("http://provider.example/authorize");
			return false;
		}
	}

	/** A user directory that supplies the authentication modes. */
	public static class FactoryUsers extends UserServiceStatic implements AuthHandlerFactory {
		public String[] getAuthModes() {
			return new String[]{MODE_OAUTH2};
		}
		public AuthHandler getAuthHandler(String mode) {
			return MODE_OAUTH2.equals(mode) ? new TestOAuth2Handler() : null;
		}
	}

	static String sample(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(WEBAPP, file)), "UTF-8");
	}

	@Test
	public void factoryOAuth2HandlerRefreshesThroughDance(@TempDir File dir) throws Exception {
		refreshes.set(0);
		try(WebAppServer s = webAppWith(dir,
				"WEB-INF/web.xml", sample("WEB-INF/web.xml").replace("modes</param-name><param-value>form,basic", "sessionToken</param-name><param-value>false"),
				"WEB-INF/pelmerio-beans.xml", sample("WEB-INF/pelmerio-beans.xml").replace(UserServiceStatic.class.getName() + "\"", FactoryUsers.class.getName() + "\""))) {
			assertEquals("http://provider.example/authorize", s.get("/me/preferences").header("Location"));
			assertTrue(s.get("/oauth_callback?user=bob&refresh=r1").header("Location").endsWith("/pelmerio/me/preferences"));
			assertTrue(s.get("/mobile/validate").body().contains("\"dn\":\"bob\""));
			assertTrue(s.get("/mobile/validate").body().contains("\"dn\":\"bob\""));
			assertEquals(1, refreshes.get());
			// A dance failure removes the cookie
			s.get("/oauth_callback?user=bob&refresh=bad");
			assertEquals(500, s.get("/mobile/validate").status);
			assertNull(s.getCookies().get("PELMERIO_AUTH"));
		}
	}

	@Test
	public void modeClassNames(@TempDir File dir) throws Exception {
		try(WebAppServer s = webAppWith(dir, "override-web.xml", filterParams("authentication", "modes", TestOAuth2Handler.class.getName()))) {
			assertEquals("http://provider.example/authorize", s.get("/me/preferences").header("Location"));
		}
		String[] modes = {"form,nosuch", "Unknown authentication mode nosuch", "com.nosuch.Handler", "Error while loading authorization handler com.nosuch.Handler"};
		for(int i=0; i<modes.length; i+=2) {
			try(WebAppServer s = webAppWith(new File(dir, ""+i), "override-web.xml", filterParams("authentication", "modes", modes[i]))) {
				assertEquals(modes[i+1], ((WebAppContext)s.getContext()).getUnavailableException().getMessage());
			}
		}
	}
}
