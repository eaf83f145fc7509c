package com.pelmerio.j2ee.servlet.chunk;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Makes the response go out chunked: the content length is dropped, and finish() commits the
 * response before it is complete, so the container frames the body in chunks.
 */
public class ChunkedServletResponseWrapper extends HttpServletResponseWrapper {

	public ChunkedServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void setContentLength(int len) {
	}

	/**
	 * Servlet 3.1 containers call it.
	 */
	public void setContentLengthLong(long len) {
	}

	@Override
	public void setHeader(String name, String value) {
		if(!"Content-Length".equalsIgnoreCase(name)) {
			super.setHeader(name, value);
		}
	}

	@Override
	public void setIntHeader(String name, int value) {
		if(!"Content-Length".equalsIgnoreCase(name)) {
			super.setIntHeader(name, value);
		}
	}

	/**
	 * Commits the response (without a length) if the application did not.
	 */
	public void finish() throws IOException {
		if(!isCommitted()) {
			flushBuffer();
		}
	}
}
