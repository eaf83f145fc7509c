/*
 * Provides one shared scheduled executor for all schedulers; its single thread runs every
 * scheduled task in turn, so a long run delays the others.
 */
package com.pelmerio.commons.tasks.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the executor the schedulers run their tasks on.
 */
public class TaskScheduler {

	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "pelmerio-scheduler");
			// A daemon thread does not keep the JVM alive for schedules that are still pending.
			t.setDaemon(true);
			return t;
		}
	});

	public static ScheduledExecutorService getExecutor() {
		return executor;
	}
}
