package com.pelmerio.j2ee.servlet.chunk;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.pelmerio.test.WebAppServer;

public class ChunkedServletFilterTest {

	/**
	 * Posts a body that still holds chunk framing once Jetty has decoded the outer one, as a container
	 * that does not decode would hand it on; returns the raw response.
	 */
	static String postFramed(WebAppServer s, String raw, String headers) throws IOException {
		Socket so = new Socket("localhost", new URL(s.url("/")).getPort());
		OutputStream os = so.getOutputStream();
		os.write(("POST /pelmerio/echo HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n" + headers + "\r\n"
				+ Integer.toHexString(raw.length()) + "\r\n" + raw + "\r\n0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		os.flush();
		so.setSoTimeout(5000);
		InputStream is = so.getInputStream();
		String response = "";
		for(int c; !response.endsWith("\r\n0\r\n\r\n") && (c=is.read())>=0; ) {
			response += (char)c;
		}
		so.close();
		return response;
	}

	@Test
	public void rawChunkedBodyIsDecodedAndResponseGoesOutChunked() throws Exception {
		HttpServlet echo = new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				byte[] b = WebAppServer.readAll(req.getInputStream());
				resp.setContentLength(b.length);
				resp.getOutputStream().write(b);
			}
		};
		try(WebAppServer s = WebAppServer.single(new ChunkedServletFilter(), null, echo, null)) {
			String response = postFramed(s, "5;name=\"a;b\"\r\nhello\r\n6\r\n world\r\n0\r\n\r\n", "");
			assertTrue(response.startsWith("HTTP/1.1 200"), response);
			assertTrue(response.contains("Transfer-Encoding: chunked") && !response.contains("Content-Length"), response);
			assertTrue(response.endsWith("\r\n\r\nB\r\nhello world\r\n0\r\n\r\n"), response);
		}
	}

	@Test
	public void framedBodyWithoutCharsetReadsThroughTheReader() throws Exception {
		HttpServlet echo = new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(req.getReader().readLine());
			}
		};
		try(WebAppServer s = WebAppServer.single(new ChunkedServletFilter(), null, echo, null)) {
			String response = postFramed(s, "3\r\nabc\r\n0\r\n\r\n", "Content-Type: text/plain\r\nConnection: close\r\n");
			assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("\r\n\r\nabc"), response);
		}
	}

	@Test
	public void malformedChunkedBodyFails() throws Exception {
		for(String raw: new String[] {"zz\r\nhello\r\n0\r\n\r\n", "5\r\nhelloXX3\r\n", "5\r\nhel"}) {
			assertThrows(IOException.class, () -> WebAppServer.readAll(new ChunkedServletRequestWrapper.ChunkedServletInputStream(
					new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)))), raw);
		}
	}
}
