package com.pelmerio.commons.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Creates task executors over a shared thread pool.
 */
public class TaskExecutorService {

	private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "pelmerio-task");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * An executor running its tasks on the pool when async, else in the calling thread.
	 */
	public <T> TaskExecutor<T> createExecutor(boolean async) {
		return new TaskExecutor<T>(async ? pool : new Executor() {
			@Override
			public void execute(Runnable r) {
				r.run();
			}
		});
	}
}
