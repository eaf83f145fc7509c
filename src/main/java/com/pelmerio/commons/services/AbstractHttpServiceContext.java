package com.pelmerio.commons.services;

import com.pelmerio.commons.json.JsonObject;

import java.util.ArrayDeque;

/**
 * Base service context: the stack of running contexts and the error output.
 */
public abstract class AbstractHttpServiceContext implements HttpServiceContext {

	private static final ThreadLocal<ArrayDeque<AbstractHttpServiceContext>> contexts = new ThreadLocal<ArrayDeque<AbstractHttpServiceContext>>() {
		@Override
		protected ArrayDeque<AbstractHttpServiceContext> initialValue() {
			return new ArrayDeque<AbstractHttpServiceContext>();
		}
	};

	public static void push(AbstractHttpServiceContext ctx) {
		contexts.get().push(ctx);
	}

	public static void pop() {
		contexts.get().pop();
	}

	/**
	 * An HttpServiceError keeps its status, anything else is a 500.
	 */
	@Override
	public void emitException(Throwable t) {
		int code = t instanceof HttpServiceError ? ((HttpServiceError)t).getStatus() : 500;
		JsonObject o = new JsonObject();
		o.put("code", code);
		o.put("message", t.getMessage()!=null ? t.getMessage() : t.toString());
		setStatus(code);
		emitJson(o);
	}
}
