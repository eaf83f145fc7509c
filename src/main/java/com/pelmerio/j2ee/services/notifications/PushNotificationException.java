/*
 * Signals a failure of a push service; both constructors chain the cause, and the second also
 * passes a message with its parameters to the base exception.
 */
package com.pelmerio.j2ee.services.notifications;

import com.pelmerio.commons.util.AbstractException;

/**
 * Exception thrown by a push service
 */
public class PushNotificationException extends AbstractException {
	private static final long serialVersionUID = 1L;
	
	public PushNotificationException(Throwable nextException) {
		super(nextException);
	}
	public PushNotificationException(Throwable nextException, String msg, Object...parameters) {
		super(nextException,msg,parameters);
	}

}
