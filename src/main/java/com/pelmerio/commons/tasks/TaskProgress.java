package com.pelmerio.commons.tasks;

/**
 * Receives the progress of a task.
 */
public class TaskProgress {

	public static final TaskProgress CONSOLE_PROGRESS = new TaskProgress();
}
