package com.pelmerio.commons.tasks;

/**
 * The context a task is executed in.
 */
public class TaskExecutorContext {
}
