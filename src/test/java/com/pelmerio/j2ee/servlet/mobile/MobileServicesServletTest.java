package com.pelmerio.j2ee.servlet.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.test.WebAppServer;

/**
 * mobile/validate in the sample web app.
 */
public class MobileServicesServletTest {

	private static final String[] ALICE = { "Authorization", "Basic YWxpY2U6YWxpY2Vwd2Q=" };

	@Test
	public void validateGivesTheUserAndTheManifestValues() throws Exception {
		try(WebAppServer s = WebAppServer.webApp("dwo-mobile-information", "{\"server\":\"s1\"}", "dwo-mobile-properties", "{\"max\":5}")) {
			assertEquals("{\"dn\":\"alice\",\"cn\":\"Alice Admin\",\"information\":{\"server\":\"s1\"},\"properties\":{\"max\":\"5\"}}", s.get("/mobile/validate", ALICE).body());
		}
	}

	@Test
	public void anonymousAndOtherMethods() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler h = new StreamHandler(log, new SimpleFormatter());
		CommonsLogger.LOGGER.addHandler(h);
		try(WebAppServer s = WebAppServer.webApp()) {
			assertEquals("{\"dn\":\"alice\",\"cn\":\"Alice Admin\"}", s.get("/mobile/validate", ALICE).body());
			assertEquals("{\"dn\":\"anonymous\",\"cn\":\"Anonymous\"}", s.get("/mobile/validate").body());
			h.flush();
			assertFalse(log.toString().contains("anonymous user"), log.toString());
			assertEquals("{\"dn\":\"anonymous\",\"cn\":\"Anonymous\"}", s.get("/mobile/validate", "Authorization", "Bearer abcd").body());
			h.flush();
			assertTrue(log.toString().contains("Mobile service returns an anonymous user"), log.toString());

			WebAppServer.Response r = s.send("POST", "/mobile/validate", new byte[0], ALICE);
			assertEquals(405, r.status);
			assertEquals("{\"code\":405,\"message\":\"Unsupported method POST\"}", r.body());
		} finally {
			CommonsLogger.LOGGER.removeHandler(h);
		}
	}
}
