/*
 * Checked failure of a task; it passes its cause and a message formatted from {0}-style parameters
 * on to AbstractException.
 */
package com.pelmerio.commons.tasks;

import com.pelmerio.commons.util.AbstractException;

/**
 * Failure of a task.
 */
public class TaskException extends AbstractException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is copied from the cause, or is null when the cause is null.
	 */
	public TaskException(Throwable cause) {
		super(cause);
	}

	public TaskException(Throwable cause, String msg, Object... params) {
		super(cause, msg, params);
	}
}
