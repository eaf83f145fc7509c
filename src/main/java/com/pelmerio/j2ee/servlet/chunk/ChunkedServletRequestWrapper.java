/*
 * Wraps an HTTP request so that a body sent with chunked transfer coding reads back as plain
 * bytes. isRequestChunked tests the header. The nested stream parses each chunk-size line with a
 * small lexer and copies the whole chunk into memory. It serves reads from that copy, then checks
 * the CRLF before moving to the next chunk. The wrapper hands out either that stream or a Reader
 * over it, never both, and caches whichever is asked for first.
 */
package com.pelmerio.j2ee.servlet.chunk;

import com.pelmerio.commons.Platform;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ChunkedServletRequestWrapper extends HttpServletRequestWrapper {
	
	public static final boolean isRequestChunked(HttpServletRequest request) {
		String header = request.getHeader("Transfer-Encoding");
		// This is a substring test, so a list such as gzip, chunked also counts.
		if(null!=header && header.contains("chunked")) {
			return true;
		}
		return false;
	}
	
	public static class ChunkedServletInputStream extends ServletInputStream {
		private static final boolean CACHE_CHUNK = true;

		private InputStream in;
		private int chunkSize;
		private byte[] chunk;
		/**
		 * pos indexes into chunk and runs from 0 to chunkSize; once eof is set by the zero-size
		 * chunk, every read returns -1.
		 */
		private int pos;
		private boolean eof;

		public ChunkedServletInputStream(InputStream in) throws IOException {
			this.in = in;
			// The first size line is read here, so construction can block on the client and throws
			// IOException for a malformed or empty body.
			nextChunk(false);			
		}
		
		public int readByte() throws IOException {
			return in.read();
		}
		public int readBytes(byte[] b, int off, int len) throws IOException {
			return in.read(b, off, len);			
		}

		@Override
		public void close() throws IOException {
			// Drains the remaining chunks instead of closing the container stream; consumeAll logs
			// errors from draining and does not rethrow them.
			consumeAll();
		}
		public void consumeAll() throws IOException {
			try {
				if( !eof ) {
					byte[] b = new byte[512];
					while( read(b)>0 ) {}
				}
			} catch( Throwable ex ) {
				// Just log it
				Platform.log(ex);
			}
		}

		@Override
		public int read() throws IOException {
			if( eof ) {
				return -1;
			}
			if( pos>=chunkSize ) {
				nextChunk(true);
				if( eof ) {
					return -1;
				}
			}
			return (chunk[pos++])&0x0FF;
		}

	    @Override
		public int read(byte b[], int off, int len) throws IOException {
			if( eof ) {
				return -1;
			}
			if( pos>=chunkSize ) {
				nextChunk(true);
				if( eof ) {
					return -1;
				}
			}
			// A read never crosses a chunk boundary: with chunkSize 10, pos 7 and len 512 it
			// returns 3, and the next call loads the following chunk.
			int read = Math.min(len,chunkSize-pos);
			System.arraycopy(chunk, pos, b, off, read);
			pos += read;
			return read;
		}
	    
		public int read(byte b[]) throws IOException {
			return read(b,0,b.length);
		}
	    
		protected void nextChunk(boolean skipCRLF) throws IOException {
			// Skip the CRLF that terminates the previous chunk
			if( skipCRLF ) {
				int cr = readByte();
				int lf = readByte();
				if( cr!='\r' || lf!='\n' ) {
					throw new IOException("Chunk should be terminated by \\r\\n");
				}
			}
			// A size of zero marks the last chunk, and this stream reads nothing after that size
			// line.
			chunkSize = readChunkSize();
			chunk = null;
			pos = 0;
			if( chunkSize==0 )	{
				eof = true;
			} else {
				if( CACHE_CHUNK ) {
					// Grow the buffer as the data arrives rather than trusting the announced size
					int bufferSize = Math.min(chunkSize, 8192);
					ByteArrayOutputStream data = new ByteArrayOutputStream(bufferSize);
					byte[] b = new byte[bufferSize];
					int remaining = chunkSize;
					while( remaining>0 ) {
						int read = readBytes(b,0,Math.min(b.length,remaining));
						if( read<0 ) {
							throw new IOException("Chunked stream ended unexpectedly");
						}
						data.write(b,0,read);
						remaining -= read;
					}
					chunk = data.toByteArray();
				}
			}
		}
		
	    int readChunkSize() throws IOException {
	        StringBuilder buf = new StringBuilder();

	        // States are 0 for plain text, 1 just after CR, 2 inside a quoted string and -1 for a
	        // complete line; quote characters are kept in buf.
	        int state = 0;
	        int b;

	        lexerLoop:
	        while (true) {
	    		if( state==-1 ) {
	    			// Found the end
	    	        String dataString = buf.toString();
	    	        int separator = dataString.indexOf(';');
	    	        dataString = (separator > 0) ? dataString.substring(0, separator).trim() : dataString.trim();
	    	        int size;
	    	        try {
	    	            size = Integer.parseInt(dataString, 16);
	    	        } catch (NumberFormatException e) {
	    	            throw new IOException("Bad chunk size: " + dataString);
	    	        }
	    	        // Integer.parseInt accepts a leading minus sign, so a line such as -1 is
	    	        // caught here; sizes above Integer.MAX_VALUE have already failed parsing.
	    	        if( size<0 ) {
	    	            throw new IOException("Bad chunk size: " + dataString);
	    	        }
	    	        return size;
	    			
	    		}

	        	// Read the next byte
	    		b = readByte();
	    		if( b==-1 ) {
	    			throw new IOException("Chunked stream ended unexpectedly");
	    		}
	    		
	        	switch( state ) {
	        		case 0:
	        			// Default state
	        			switch (b) {
	        				case '\r':
	        					state = 1;
	        					continue lexerLoop;
	        				case '"':
	        					state = 2;
	        					break;
	        			}
	        			buf.append((char)b);
	        			break;
	        		case 1:
	        			// A CR must be followed directly by LF, while a lone LF in state 0 is
	        			// simply appended to buf.
	        			if (b == '\n') {
	        				// Found the end
	        				state = -1;
	        				continue lexerLoop;
	        			} else {
	        				// Unexpected
	        				throw new IOException("Protocol violation: Unexpected single newline character in chunk size");
	        			}
	        		case 2:
	        			// Quoted value
	        			switch (b)  {
	        				case '\\':
	        					// The byte after a backslash is taken as is, even a quote or a CR.
	        					b = readByte();
	        					buf.append((char)b);
	        					continue lexerLoop;
	        				case '"':
	        					// Exit the quoted mode
	        					state = 0;
	        					break;
	        			}
	        			buf.append((char)b);
	        			break;
	    			default:
	        			throw new IOException("Assertion failed");
	        	}
        	}
		}
	    
	}
	
	
	private HttpServletRequest request;
	
	private ServletInputStream inputStream;
	private BufferedReader reader;

	public ChunkedServletRequestWrapper(HttpServletRequest request) {
		super(request);
		// The original request is kept so that findInputStream and createChunkedInputStream reach
		// it, and getRequest returns it.
		this.request = request;
		
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}

	// The decoded length is not known in advance
	public int getContentLength() {
		return -1;
	}

	public ServletInputStream getInputStream() throws IOException { 
		// The first call fixes whether this request uses a stream or a Reader, and later calls of
		// the same kind return the cached object.
		if( inputStream!=null ) {
			return inputStream;
		}
		if(reader!=null) {
			throw new IOException("Cannot return an InputStream while a Reader is already returned");
		}
		return inputStream = findInputStream();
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
		return (reader = new BufferedReader( new InputStreamReader(findInputStream(),enc!=null ? enc : "ISO-8859-1")));
	}
	
	protected ServletInputStream findInputStream() throws IOException {
		// The header is checked again, so a wrapper built around an unchunked request passes the
		// container stream through.
		if( isRequestChunked(request) ) {
			return createChunkedInputStream();
		} else {
			return request.getInputStream();
		}
	}
	protected ChunkedServletInputStream createChunkedInputStream() throws IOException {
		return new ChunkedServletInputStream(request.getInputStream());
	}

}
