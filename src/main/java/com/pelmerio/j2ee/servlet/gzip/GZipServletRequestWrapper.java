/*
 * Detects gzip in the request and accept headers, and wraps a request so that its body is read
 * through GZIPInputStream. getInputStream and getReader each hand out one kind of reader only,
 * cached after the first call, and both build on createInputStream.
 */
package com.pelmerio.j2ee.servlet.gzip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class GZipServletRequestWrapper extends HttpServletRequestWrapper {
	
	public static final boolean isRequestGzipEncoded(HttpServletRequest request) {
		String header = request.getHeader("Content-Encoding");
		// These are substring tests, so gzip anywhere in the header value counts, including inside
		// a list of codings.
		if(null!=header && header.contains("gzip")) {
			return true;
		}
		return false;
	}
	public static final boolean isRequestAcceptGZip(HttpServletRequest request) {
		String header = request.getHeader("Accept-Encoding");
		if(null!=header && header.contains("gzip")) {
			return true;
		}
		return false;
	}
	
	private class GZipServletInputStream extends ServletInputStream {
		private GZIPInputStream gzipInputStream;

		public GZipServletInputStream(InputStream input) throws IOException {
			// GZIPInputStream reads the gzip header in its constructor, so a body that is not gzip
			// data fails here with an IOException.
			gzipInputStream = new GZIPInputStream(input);
		}

		@Override
		public int read() throws IOException {
			// Only the single-byte read is overridden, so array reads go through InputStream's
			// default, which calls this method once per byte.
			return gzipInputStream.read();
		}
		@Override
		public void close() throws IOException {
			// Closing the GZIPInputStream also closes the container's input stream.
			gzipInputStream.close();
		}
	}
	
	
	private HttpServletRequest request;
	private HttpServletResponse response;
	
	private ServletInputStream inputStream;
	private BufferedReader reader;

	public GZipServletRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
		super(request);
		this.request = request;
		this.response = response;
	}

	// The decompressed length is not known in advance
	public int getContentLength() {
		return -1;
	}

	public ServletInputStream getInputStream() throws IOException { 
		if( inputStream!=null ) {
			return inputStream;
		}
		if(reader!=null) {
			throw new IOException("Cannot return an InputStream while a Reader is already returned");
		}
		return inputStream = createInputStream();
	}
	
	public BufferedReader getReader() throws IOException {
		if( reader!=null ) {
			return reader;
		}
		if(inputStream!=null) {
			throw new IOException("Cannot return a Reader while an InputStream is already returned");
		}
		// Without a charset in the content type, the servlet default ISO-8859-1 applies
		String enc = getCharacterEncoding();
		return (reader = new BufferedReader( new InputStreamReader(createInputStream(),enc!=null ? enc : "ISO-8859-1")));
	}
	
	private ServletInputStream createInputStream() throws IOException {
		// Unlike the chunked wrapper, this method does not check the header again, so the body is
		// always treated as gzip.
		return new GZipServletInputStream(request.getInputStream());
	}

}
