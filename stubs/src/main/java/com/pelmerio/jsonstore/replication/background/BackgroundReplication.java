// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.replication.background;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs replication tasks in the background, each one on its own scheduler.
 */
public abstract class BackgroundReplication {

	private List<BackgroundReplicationTask> tasks = new ArrayList<BackgroundReplicationTask>();

	/**
	 * The tasks run on the TaskScheduler executor through their schedulers: the argument is not
	 * used by the stand-in.
	 */
	public BackgroundReplication(TaskScheduler taskScheduler) {
	}

	/**
	 * The context a task run works in.
	 */
	public abstract BackgroundReplicationTask.Context createContext() throws JsonException;

	/**
	 * Called for each task before it is scheduled.
	 */
	protected abstract void initTask(BackgroundReplicationTask task) throws JsonException;

	public synchronized List<BackgroundReplicationTask> getTasks() {
		return new ArrayList<BackgroundReplicationTask>(tasks);
	}

	public synchronized void addTask(BackgroundReplicationTask task) {
		tasks.add(task);
	}

	/**
	 * Removes the tasks, stopping them.
	 */
	public synchronized void removeAllTasks() {
		for(BackgroundReplicationTask t: tasks) {
			t.stop();
		}
		tasks.clear();
	}

	/**
	 * Initializes and schedules the tasks.
	 */
	public synchronized boolean start() throws JsonException {
		for(BackgroundReplicationTask t: tasks) {
			initTask(t);
			t.start(this);
		}
		return true;
	}

	public synchronized void stop() throws JsonException {
		for(BackgroundReplicationTask t: tasks) {
			t.stop();
		}
	}
}
