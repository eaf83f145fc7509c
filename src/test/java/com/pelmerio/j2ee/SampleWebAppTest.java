/*
 * Checks the sample web app's security setup: the protected preferences service answers an
 * anonymous GET with 401, an auth header and a login form.
 */
package com.pelmerio.j2ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.pelmerio.test.WebAppServer;

/**
 * The sample web app, with its real web.xml, in embedded Jetty.
 */
public class SampleWebAppTest {

	@Test
	public void protectedServiceAsksForLoginAndWelcomePageIsOpen() throws Exception {
		try(WebAppServer s = WebAppServer.webApp()) {
			WebAppServer.Response r = s.get("/social/preferences");
			assertEquals(401, r.status);
			assertEquals("authrequired", r.header("x-dwo-auth-msg"));
			assertTrue(r.body().contains("name=\"dwo_username\""), r.body());
			assertTrue(r.body().contains("action=\"/pelmerio/dwo_auth_post\""), r.body());

			// The root path needs no login and returns the sample welcome page.
			r = s.get("/");
			assertEquals(200, r.status);
			assertTrue(r.body().contains("Pelmerio sample"), r.body());
		}
	}
}
