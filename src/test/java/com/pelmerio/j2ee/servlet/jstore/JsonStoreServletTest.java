package com.pelmerio.j2ee.servlet.jstore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.pelmerio.j2ee.application.PelmerioContextFilter;
import com.pelmerio.j2ee.application.PelmerioJ2EEApplication;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioManifest;
import com.pelmerio.test.WebAppServer;

/**
 * The JSON store REST services of the sample web app.
 */
public class JsonStoreServletTest {

	private static final String[] BOB = { "Authorization", "Basic Ym9iOmJvYnB3ZA==" };
	private static final String[] JSON = { BOB[0], BOB[1], "Content-Type", "application/json" };
	private static final String[] MULTIPART = { BOB[0], BOB[1], "Content-Type", "multipart/form-data; boundary=XYZ" };

	private static byte[] part(String name, String type, byte[] content) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("--XYZ\r\nContent-Disposition: form-data; name=\""+name+"\"; filename=\"f\"\r\n"+(type!=null ? "Content-Type: "+type+"\r\n" : "")+"\r\n").getBytes());
		b.write(content);
		b.write("\r\n".getBytes());
		return b.toByteArray();
	}

	/** The sample web app, once its databases are deployed by the async init. */
	static WebAppServer started() throws Exception {
		WebAppServer s = WebAppServer.webApp();
		while(PelmerioJ2EEApplication.get().getState()==PelmerioJ2EEApplication.STATE.INITIALIZING) Thread.sleep(20);
		return s;
	}

	@Test
	public void documentsAndAttachments() throws Exception {
		try(WebAppServer s = started()) {
			s.send("POST", "/jsonstore/sampledb/notes/d1", "{\"json\":{\"a\":1}}".getBytes(), JSON);
			s.send("PUT", "/jsonstore/sampledb/notes/d1", "{\"json\":{\"a\":2}}".getBytes(), JSON);
			assertTrue(s.get("/jsonstore/sampledb/notes/d1", BOB).body().contains("\"json\":{\"a\":2}"));
			assertEquals(200, s.send("DELETE", "/jsonstore/sampledb/notes/d1", null, BOB).status);
			assertEquals(404, s.get("/jsonstore/sampledb/notes/d1", BOB).status);

			byte[] png = new byte[3000];
			new java.util.Random(1).nextBytes(png);
			byte[] txt = "hello\r\n--XY".getBytes();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(part("__doc__", null, "{\"json\":{\"title\":\"t\"}}".getBytes()));
			body.write(part("photo", "image/x-test", png));
			body.write(part("readme.txt", null, txt));
			body.write("--XYZ--\r\n".getBytes());
			WebAppServer.Response r = s.send("POST", "/jsonstore/sampledb/notes/m1", body.toByteArray(), MULTIPART);
			assertTrue(r.body().contains("\"json\":{\"title\":\"t\"},\"attachments\":[\"photo\",\"readme.txt\"]"), r.body());
			r = s.get("/jsonstore/sampledb/notes/m1/photo", BOB);
			assertArrayEquals(png, r.bytes);
			assertEquals("image/x-test", r.header("Content-Type"));
			r = s.get("/jsonstore/sampledb/notes/m1/readme.txt", BOB);
			assertArrayEquals(txt, r.bytes);
			assertEquals("text/plain", r.header("Content-Type"));

			assertEquals("{\"status\":\"ok\"}", s.get("/jsonstore/replication/check", BOB).body());
		}
	}

	@Test
	public void badRequestsAndRefusedDatabases() throws Exception {
		try(WebAppServer s = started()) {
			// A multipart body cut short
			byte[] cut = "--XYZ\r\nContent-Disposition: form-data; name=\"__doc__\"\r\n\r\n{\"json\":{".getBytes();
			assertEquals(500, s.send("POST", "/jsonstore/sampledb/notes/b1", cut, MULTIPART).status);
			assertEquals(404, s.get("/jsonstore/sampledb/notes/b1", BOB).status);
			// Outside the manifest's databases
			WebAppServer.Response r = s.send("PUT", "/jsonstore/otherdb/notes/d1", "{\"json\":{}}".getBytes(), JSON);
			assertEquals(403, r.status);
			assertEquals("{\"code\":403,\"message\":\"Access to database otherdb is not allowed\"}", r.body());
		}
		// The "databases" parameter wins over the manifest
		PelmerioJ2EEApplication app = new PelmerioJ2EEApplication(new PelmerioManifest("t", new String[] {"db1", "db2"}, null));
		PelmerioApplication.set(app);
		try(WebAppServer s = WebAppServer.single(new PelmerioContextFilter(), null, new JsonStoreServlet(), WebAppServer.params("databases", "db1"))) {
			app.initDatabases(0);
			assertEquals(200, s.get("/db1").status);
			assertEquals(403, s.get("/db2").status);
		} finally {
			PelmerioApplication.set(null);
		}
	}
}
