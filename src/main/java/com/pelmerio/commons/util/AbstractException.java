package com.pelmerio.commons.util;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;

/**
 * Base class of the checked exceptions: a cause and a formatted message.
 */
public class AbstractException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbstractException(Throwable next) {
		super(next!=null ? next.getMessage() : null, next);
	}

	public AbstractException(Throwable next, String msg, Object... params) {
		super(StringUtil.format(msg, params), next);
	}

	/**
	 * Describes an exception as a JSON object: class, message, the causes when withCauses
	 * and the stack trace when withStack.
	 */
	public static Object exceptionAsJson(Throwable t, boolean withCauses, boolean withStack) {
		JsonObject o = new JsonObject();
		o.put("class", t.getClass().getName());
		o.put("message", t.getMessage());
		if(withStack) {
			JsonArray stack = new JsonArray();
			for(StackTraceElement e: t.getStackTrace()) {
				stack.add(e.toString());
			}
			o.put("stack", stack);
		}
		if(withCauses && t.getCause()!=null && t.getCause()!=t) {
			o.put("cause", exceptionAsJson(t.getCause(), true, withStack));
		}
		return o;
	}
}
