package com.pelmerio.j2ee.servlet.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.pelmerio.test.WebAppServer;

/**
 * users/<id> and preferences in the sample web app (social/*, admin/*, me/*).
 */
public class SocialServicesServletTest {

	private static final String[] ALICE = { "Authorization", "Basic YWxpY2U6YWxpY2Vwd2Q=", "Content-Type", "application/json" };
	private static final String[] BOB = { "Authorization", "Basic Ym9iOmJvYnB3ZA==", "Content-Type", "application/json" };

	@Test
	public void usersFromTheDirectory() throws Exception {
		try(WebAppServer s = WebAppServer.webApp()) {
			assertEquals("{\"id\":\"alice\",\"dn\":\"alice\",\"cn\":\"Alice Admin\"}", s.get("/social/users/alice", BOB).body());
			assertEquals("{\"id\":\"bob\",\"dn\":\"bob\",\"cn\":\"Bob User\"}", s.get("/admin/users/bob", ALICE).body());
			assertEquals(404, s.get("/social/users/nobody", BOB).status);
			assertEquals(401, s.get("/social/users/alice").status);
		}
	}

	@Test
	public void preferencesOfTheCurrentUser() throws Exception {
		try(WebAppServer s = WebAppServer.webApp()) {
			assertEquals("{\"theme\":\"dark\"}", s.send("PUT", "/social/preferences", "{\"theme\":\"dark\"}".getBytes(), BOB).body());
			assertEquals("{\"theme\":\"dark\"}", s.get("/me/preferences", BOB).body());
			assertFalse(s.get("/social/preferences", ALICE).body().contains("dark"));
			s.send("POST", "/me/preferences", "{\"theme\":\"light\"}".getBytes(), ALICE);
			assertEquals("{\"theme\":\"light\"}", s.get("/social/preferences", ALICE).body());
			assertEquals("{\"theme\":\"dark\"}", s.get("/social/preferences", BOB).body());

			assertEquals(400, s.send("PUT", "/me/preferences", "[1]".getBytes(), BOB).status);
			assertEquals(400, s.send("PUT", "/me/preferences", "{bad".getBytes(), BOB).status);
			assertEquals(401, s.get("/social/preferences").status);
			assertEquals(401, s.send("PUT", "/me/preferences", "{}".getBytes()).status);
		}
	}
}
