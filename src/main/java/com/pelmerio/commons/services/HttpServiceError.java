/*
 * Runtime exception that carries the HTTP status set by its factory methods, one servlet status
 * code per method. AbstractHttpServiceContext.emitException and exceptionAsJson read that status
 * back and use 500 for any other throwable. exceptionAsJson turns an error into a JSON object of
 * code and message, plus the stack trace on request.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletResponse;

/**
 * A service error carrying its HTTP status.
 */
public class HttpServiceError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private int status;

	public HttpServiceError(Throwable cause, int status, String msg, Object... params) {
		// MessageFormat runs only when parameters are given: errorNotFound("Resource {0} not
		// found", "a.css") gives "Resource a.css not found", while a message with no parameters is
		// kept exactly as written, braces included.
		super(params.length>0 ? MessageFormat.format(msg,params) : msg, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public static HttpServiceError error500(Throwable t) {
		// The cause's message is used unformatted because no parameters are passed; it may be
		// null, and exceptionAsJson then falls back to toString.
		return new HttpServiceError(t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
	}
	public static HttpServiceError error500(Throwable t, String msg, Object... params) {
		return new HttpServiceError(t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg, params);
	}
	public static HttpServiceError error500(String msg, Object... params) {
		return new HttpServiceError(null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg, params);
	}
	public static HttpServiceError errorUnauthorized() {
		return new HttpServiceError(null, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
	}
	public static HttpServiceError errorBadRequest(String msg, Object... params) {
		return new HttpServiceError(null, HttpServletResponse.SC_BAD_REQUEST, msg, params);
	}
	public static HttpServiceError errorNotFound(String msg, Object... params) {
		return new HttpServiceError(null, HttpServletResponse.SC_NOT_FOUND, msg, params);
	}
	public static HttpServiceError errorForbidden(String msg, Object... params) {
		return new HttpServiceError(null, HttpServletResponse.SC_FORBIDDEN, msg, params);
	}
	public static HttpServiceError errorUnsupportedMethod(String method) {
		return new HttpServiceError(null, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Unsupported method {0}", method);
	}

	/**
	 * The exception as JSON {code, message}, with its stack trace when withStack is true.
	 */
	public static Object exceptionAsJson(Throwable t, boolean withStack) {
		JsonObject o = new JsonObject();
		o.put("code", t instanceof HttpServiceError ? ((HttpServiceError)t).getStatus() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		// A null message, as from error500 of a cause without one, falls back to toString, which
		// still names the exception class.
		o.put("message", t.getMessage()!=null ? t.getMessage() : t.toString());
		if(withStack) {
			StringWriter sw = new StringWriter();
			// The whole trace, causes included, is printed into one string so that it fits a
			// single JSON field.
			t.printStackTrace(new PrintWriter(sw));
			o.put("stack", sw.toString());
		}
		return o;
	}
}
