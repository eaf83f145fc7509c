package com.pelmerio.commons.tasks;

import com.pelmerio.commons.util.Callback;

import java.util.concurrent.Executor;

/**
 * Runs tasks and reports their results to callbacks.
 */
public class TaskExecutor<T> {

	private final Executor executor;

	public TaskExecutor(Executor executor) {
		this.executor = executor;
	}

	/**
	 * Runs the task with the context (null: a new one), then calls the callback, if any.
	 */
	public void exec(final Task<T> task, final TaskExecutorContext context, final Callback<T> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = task.execute(context!=null ? context : new TaskExecutorContext());
				} catch(Throwable t) {
					if(callback!=null) {
						callback.failure(t);
					}
					return;
				}
				if(callback!=null) {
					callback.success(result);
				}
			}
		});
	}
}
