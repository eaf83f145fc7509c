/*
 * Implements the HTTP service context over one servlet request and response. The request getters
 * forward to the HttpServletRequest, while the URI comes from the constructor rather than the
 * request. Each call to getUser asks the authentication service again. emitJson and emitStream
 * write the body to the response output stream and turn failures into HTTP 500 errors; close
 * flushes the buffered response.
 */
package com.pelmerio.j2ee.servlet.server.http;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationService;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service context over a servlet request and response.
 */
public class ServletServiceContext extends AbstractHttpServiceContext {

	private String uri;
	private HttpServletRequest request;
	private HttpServletResponse response;

	public ServletServiceContext(HttpServerContext serverContext, String uri, HttpServletRequest request, HttpServletResponse response) {
		this.uri = uri;
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getHttpRequest() {
		return request;
	}

	public HttpServletResponse getHttpResponse() {
		return response;
	}

	public ServletContext getServletContext() {
		return request.getServletContext();
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	@Override
	public boolean isGet() {
		// Case-sensitive, so only the exact method name "GET" counts.
		return "GET".equals(request.getMethod());
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public String getHeader(String name) {
		return request.getHeader(name);
	}

	@Override
	public String getParameter(String name) {
		return request.getParameter(name);
	}

	@Override
	public String getContentType() {
		return request.getContentType();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return request.getInputStream();
	}

	/**
	 * The user the authentication service finds for the request (anonymous when none).
	 */
	@Override
	public User getUser() {
		return Platform.getService(AuthenticationService.class).getUser(request);
	}

	@Override
	public void setStatus(int status) {
		response.setStatus(status);
	}

	@Override
	public void emitJson(Object json) {
		// Set before any body byte is written, because headers set after the response is committed
		// no longer take effect.
		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");
		try {
			JsonJavaFactory.instance.toJson(response.getOutputStream(), json, true);
		} catch(Exception ex) {
			// Any failure, including a serialization error, is thrown as a 500 error; bytes
			// already written stay in the response.
			throw HttpServiceError.error500(ex);
		}
	}

	@Override
	public void emitStream(InputStream is, String contentType) {
		response.setContentType(contentType);
		try {
			// The inner finally closes the input stream whether the copy succeeds or fails; an
			// IOException from either step becomes a 500 error.
			try {
				StreamUtil.copy(is, response.getOutputStream());
			} finally {
				is.close();
			}
		} catch(IOException ex) {
			throw HttpServiceError.error500(ex);
		}
	}

	@Override
	public void close() throws IOException {
		response.flushBuffer();
	}
}
