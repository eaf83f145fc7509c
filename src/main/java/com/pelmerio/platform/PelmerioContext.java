package com.pelmerio.platform;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Session;

/**
 * Context of the current request: user, instance and JSON store session, kept per thread.
 */
public class PelmerioContext {

	private static final ThreadLocal<PelmerioContext> current = new ThreadLocal<PelmerioContext>();

	private User user;
	private String instanceId;
	private Session session;
	// The context that push replaced, restored by pop
	private PelmerioContext previous;

	public PelmerioContext(User user, String instanceId) {
		this.user = user;
		this.instanceId = instanceId;
	}

	/**
	 * Returns the current context; throws when there is none.
	 */
	public static PelmerioContext get() throws JsonException {
		PelmerioContext ctx = current.get();
		if(ctx==null) {
			throw new JsonException(null,"No Pelmerio context is available");
		}
		return ctx;
	}

	/**
	 * Returns the current context, or null.
	 */
	public static PelmerioContext getUnchecked() {
		return current.get();
	}

	public static void push(PelmerioContext ctx) {
		ctx.previous = current.get();
		current.set(ctx);
	}

	/**
	 * Restores the previous context and closes the session this one opened.
	 */
	public static void pop() {
		PelmerioContext ctx = current.get();
		if(ctx!=null) {
			StreamUtil.close(ctx.session);
			if(ctx.previous!=null) {
				current.set(ctx.previous);
			} else {
				current.remove();
			}
		}
	}

	public User getUser() {
		return user;
	}

	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * The session is opened on first use, for the user and instance of this context.
	 */
	public Session getSession() throws JsonException {
		if(session==null) {
			session = PelmerioApplication.get().getLocalJsonDBServer().createSession(user, instanceId);
		}
		return session;
	}
}
