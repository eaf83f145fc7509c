package com.pelmerio.j2ee.servlet.gzip;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Compresses the response body with gzip. "Content-Encoding: gzip" is set when the body is first
 * written; the content length is dropped; finish() writes the end of the gzip stream.
 */
public class GZipServletResponseWrapper extends HttpServletResponseWrapper {

	private GZIPOutputStream gzip;
	private ServletOutputStream os;
	private PrintWriter writer;

	public GZipServletResponseWrapper(HttpServletRequest request, HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if(os==null) {
			HttpServletResponse response = (HttpServletResponse)getResponse();
			response.setHeader("Content-Encoding", "gzip");
			gzip = new GZIPOutputStream(response.getOutputStream());
			os = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					gzip.write(b);
				}
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					gzip.write(b, off, len);
				}
			};
		}
		return os;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if(writer==null) {
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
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
	 * Writes what the writer holds and the end of the gzip stream.
	 */
	public void finish() throws IOException {
		if(writer!=null) {
			writer.flush();
		}
		if(gzip!=null) {
			gzip.finish();
		}
	}
}
