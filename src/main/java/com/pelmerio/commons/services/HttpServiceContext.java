package com.pelmerio.commons.services;

import com.pelmerio.commons.security.acl.User;

import java.io.IOException;
import java.io.InputStream;

/**
 * The request and response of a service.
 */
public interface HttpServiceContext {

	public String getMethod();

	public boolean isGet();

	public String getUri();

	public String getHeader(String name);

	public String getParameter(String name);

	public String getContentType();

	public InputStream getInputStream() throws IOException;

	public User getUser();

	public void setStatus(int status);

	public void emitJson(Object json);

	/**
	 * Copies the bytes of the stream to the response.
	 */
	public void emitStream(InputStream is, String contentType);

	/**
	 * Writes the error status and a JSON {code, message}.
	 */
	public void emitException(Throwable t);

	public void close() throws IOException;
}
