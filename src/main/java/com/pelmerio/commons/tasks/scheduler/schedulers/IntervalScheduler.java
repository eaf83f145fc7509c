package com.pelmerio.commons.tasks.scheduler.schedulers;

import com.pelmerio.commons.tasks.scheduler.TaskScheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task after an initial delay, then with the interval between the end of a run and the
 * start of the next.
 */
public class IntervalScheduler extends Scheduler {

	private long intervalMs;
	private long initialDelayMs;

	public void setIntervalMs(long intervalMs) {
		this.intervalMs = intervalMs;
	}

	public void setInitialDelayMs(long initialDelayMs) {
		this.initialDelayMs = initialDelayMs;
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable r) {
		return TaskScheduler.getExecutor().scheduleWithFixedDelay(r, initialDelayMs, intervalMs, TimeUnit.MILLISECONDS);
	}
}
