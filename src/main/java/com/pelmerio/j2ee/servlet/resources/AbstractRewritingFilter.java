/*
 * Buffers the whole response in memory, then replaces each occurrence of an alias byte pattern
 * with a URL while copying it to the real response. init builds a KMP matcher for the alias and
 * picks the replacement from the "url" init parameter, falling back to the constructor value, so
 * it must run before doFilter. BufferResponseWrapper gives the downstream chain a writer or stream
 * over a growable BufferOutputStream, and doFilter scans that buffer once the chain returns.
 */
package com.pelmerio.j2ee.servlet.resources;

import com.pelmerio.commons.util.KMPSearch;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.server.AbstractFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Filter the resources to replace a keyword by a given URL
 */
public abstract class AbstractRewritingFilter extends AbstractFilter {

	private String	url;
	private String	alias;
	private byte[]	urlBytes;
	private KMPSearch	kmpSearch;
	
	public AbstractRewritingFilter(String alias, String url) {
		this.alias = alias;
		this.url = url;
	}
	
	@Override
	public void init(FilterConfig filterConfig) {
		// The alias and URL are encoded with the platform default charset and matched as raw
		// bytes, so the alias is found only where the response encodes it the same way.
		kmpSearch = new KMPSearch( alias.getBytes() );
		String u = filterConfig.getInitParameter("url");
		if(StringUtil.isEmpty(u)) {
			u = url;
		}
		// An empty replacement deletes each alias occurrence.
		this.urlBytes = StringUtil.isNotEmpty(u) ? u.getBytes() : new byte[0];
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		BufferResponseWrapper wrapper = new BufferResponseWrapper((HttpServletResponse)response);		
		chain.doFilter(request, wrapper);
		// The writer keeps characters in its encoder until flushed, so this pushes them into the
		// byte buffer before scanning.
		if(wrapper.writer!=null) {
			wrapper.writer.flush();
		}
		
		OutputStream os = response.getOutputStream();
		byte[] b = wrapper.buffer.bytes;
		int count = wrapper.buffer.count;
		int ptr = 0;
		while(true) {
			// pos is used as an absolute offset into b. With alias "$pelmerio-libs" (14 bytes) and
			// URL "/pelmerio-libs/", "a$pelmerio-libs/x.js" becomes "a/pelmerio-libs//x.js" and ptr
			// jumps 14 bytes past the match.
			int pos = kmpSearch.indexOf(b, ptr, count-ptr);
			if(pos<0) {
				// Write the rest and leave
				if(ptr<count) {
					os.write(b, ptr, count-ptr);
				}
				break;
			}
			if(pos>0) {
				os.write(b, ptr, pos-ptr);
			}
			os.write(urlBytes);
			ptr = pos + kmpSearch.getPattern().length;
		}
	}

	@Override
	public void destroy() {
	}
	
	private static class BufferOutputStream extends ServletOutputStream {

		private byte[]	bytes;
		private int		count;
		
		public BufferOutputStream() {
			bytes = new byte[16*1024];
		}
		
		private void expandBuffer() {
			byte[] oldBytes = bytes;
			// Capacity doubles, from 16 KiB to 32 KiB and then 64 KiB. Only the first count bytes
			// are copied over.
			bytes = new byte[ bytes.length*2 ];
			System.arraycopy(oldBytes, 0, bytes, 0, count);
		}
		
		@Override
		public void write(int b) throws IOException {
			if(count>=bytes.length) {
				expandBuffer();
			}
			bytes[count++] = (byte)(b&0xFF);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while(len>0) {
				if(count>=bytes.length) {
					expandBuffer();
				}
				// Copies as much as fits, then loops to grow the buffer. For example, 20 KiB
				// written into an empty 16 KiB buffer copies 16 KiB, doubles it, then copies the
				// last 4 KiB.
				int toCopy = Math.min(bytes.length-count, len);
				System.arraycopy(b, off, bytes, count, toCopy);
				count += toCopy;
				len   -= toCopy;
			}
		}

		@Override
		public void flush() throws IOException {}
		/**
		 * close does nothing, so the bytes stay readable by doFilter after the chain closes the
		 * stream.
		 */
		@Override
		public void close() throws IOException {}
	}
	
	public static class BufferResponseWrapper extends HttpServletResponseWrapper {
		private BufferOutputStream buffer = new BufferOutputStream();
		private ServletOutputStream os;
		private PrintWriter writer;
		
		public BufferResponseWrapper(HttpServletResponse response) {
			super(response);
		}
		
		@Override
		public void setContentLength(int len) {
			// Ignore the content length, as the content is rewritten
		}
		
		@Override
		public void flushBuffer() throws IOException {
			// Prevent any flush
		}

		@Override
		public void reset() {
			// Drops buffered output and the chosen writer or stream, so either one may be picked
			// again after reset.
			buffer = new BufferOutputStream();
			os = null;
			writer = null;
			super.reset();
		}
		
		@Override
		public void resetBuffer() {
			buffer = new BufferOutputStream();
			os = null;
			writer = null;
			super.resetBuffer();
		}
		
		@Override
		public PrintWriter getWriter() throws IOException {
			// The writer and the stream exclude each other, as in the servlet API, and both end in
			// the same buffer.
			if(os!=null) {
				throw new IOException("Cannot return a writer when an OutputStream is in use");
			}
			if(writer==null) {
				String enc = getCharacterEncoding();
				if(StringUtil.isNotEmpty(enc)) {
					writer = new PrintWriter(new OutputStreamWriter(buffer,enc));
				} else {
					writer = new PrintWriter(new OutputStreamWriter(buffer));
				}
			}
			return writer;
		}
		
		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if(writer!=null) {
				throw new IOException("Cannot return an OutputStream when a Writer is in use");
			}
			if(os==null) {
				os = buffer;
			}
			return os;
		}
	}
}
