package com.pelmerio.commons.tasks.scheduler.schedulers;

import java.util.concurrent.ScheduledFuture;

/**
 * Schedules the runs of a task on the TaskScheduler executor.
 */
public abstract class Scheduler {

	public abstract ScheduledFuture<?> schedule(Runnable r);
}
