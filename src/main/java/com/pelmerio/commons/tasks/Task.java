package com.pelmerio.commons.tasks;

/**
 * A unit of work run by a TaskExecutor.
 */
public abstract class Task<T> {

	public abstract T execute(TaskExecutorContext context) throws TaskException;
}
