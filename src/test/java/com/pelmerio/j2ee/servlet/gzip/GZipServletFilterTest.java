package com.pelmerio.j2ee.servlet.gzip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.pelmerio.test.WebAppServer;

public class GZipServletFilterTest {

	static final String ALICE = "Basic YWxpY2U6YWxpY2Vwd2Q=";

	static byte[] gzip(byte[] b) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream os = new GZIPOutputStream(bos);
		os.write(b);
		os.close();
		return bos.toByteArray();
	}

	@Test
	public void gzippedRequestReachesTheStoreAndResponseIsGzipped() throws Exception {
		try(WebAppServer s = WebAppServer.webApp()) {
			byte[] doc = gzip("{\"json\":{\"name\":\"gz\"}}".getBytes(StandardCharsets.UTF_8));
			WebAppServer.Response r = s.send("POST", "/jsonstore/sampledb/items/d1", doc, "Authorization", ALICE, "Content-Type", "application/json", "Content-Encoding", "gzip");
			assertEquals(200, r.status, r.body());

			WebAppServer.Response plain = s.get("/jsonstore/sampledb/items/d1", "Authorization", ALICE);
			assertTrue(plain.body().contains("\"name\":\"gz\""), plain.body());
			r = s.get("/jsonstore/sampledb/items/d1", "Authorization", ALICE, "Accept-Encoding", "gzip");
			assertEquals("gzip", r.header("Content-Encoding"));
			assertArrayEquals(plain.bytes, WebAppServer.readAll(new GZIPInputStream(new ByteArrayInputStream(r.bytes))));

			// Images and archives are not compressed
			assertEquals("gzip", s.get("/x.html", "Accept-Encoding", "gzip").header("Content-Encoding"));
			for(String p: new String[] {"/x.png", "/x.jpg", "/x.zip", "/pelmerio-libs/x.jar"}) {
				assertNull(s.get(p, "Accept-Encoding", "gzip").header("Content-Encoding"), p);
			}
		}
	}

	@Test
	public void handleRequestAndResponseFalseTurnEachSideOff() throws Exception {
		HttpServlet echo = new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getOutputStream().write(WebAppServer.readAll(req.getInputStream()));
			}
		};
		try(WebAppServer s = WebAppServer.single(new GZipServletFilter(), WebAppServer.params("handleRequest", "false", "handleResponse", "false"), echo, null)) {
			byte[] body = gzip("abc".getBytes(StandardCharsets.UTF_8));
			WebAppServer.Response r = s.send("POST", "/echo", body, "Content-Encoding", "gzip", "Accept-Encoding", "gzip");
			assertNull(r.header("Content-Encoding"));
			assertArrayEquals(body, r.bytes);
		}
	}

	@Test
	public void gzippedBodyWithoutCharsetReadsThroughTheReader() throws Exception {
		HttpServlet echo = new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(req.getReader().readLine());
			}
		};
		try(WebAppServer s = WebAppServer.single(new GZipServletFilter(), null, echo, null)) {
			WebAppServer.Response r = s.send("POST", "/echo", gzip("abc".getBytes(StandardCharsets.UTF_8)), "Content-Type", "text/plain", "Content-Encoding", "gzip");
			assertEquals("abc", r.body());
		}
	}
}
