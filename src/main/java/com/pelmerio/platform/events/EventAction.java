package com.pelmerio.platform.events;

import com.pelmerio.commons.tasks.TaskException;

/**
 * An action run when an event happens.
 */
public abstract class EventAction {

	/**
	 * Runs the action.
	 */
	public void execute() throws TaskException {
		doExecute();
	}

	protected abstract void doExecute() throws TaskException;
}
