// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.replication.background;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.replication.ReplicationChanges;
import com.pelmerio.jsonstore.replication.Replicator;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

/**
 * A replication run periodically by its scheduler. A run that fails, or finds the context
 * unavailable, makes the next runs wait for the retry delay.
 */
public abstract class BackgroundReplicationTask implements Runnable {

	/**
	 * What a run needs: the replicators, the availability and the notifications.
	 */
	public static abstract class Context {
		public abstract boolean isAvailable() throws JsonException;
		public abstract TaskProgress getDefaultTaskProgress() throws JsonException;
		public abstract Replicator createReplicator(String databaseName, String instanceName, String remoteDatabase) throws JsonException;
		public abstract void notifyReplicationChanges(ReplicationChanges r) throws JsonException;
		public abstract void close() throws IOException;
	}

	private Scheduler scheduler;
	private long retryDelayMs;
	private BackgroundReplication replication;
	private ScheduledFuture<?> future;
	private volatile boolean executing;
	private long retryTime;

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	public void setRetryDelayMs(long retryDelayMs) {
		this.retryDelayMs = retryDelayMs;
	}

	/**
	 * True while a run is executing.
	 */
	public boolean isExecutionPending() {
		return executing;
	}

	synchronized void start(BackgroundReplication replication) {
		this.replication = replication;
		future = scheduler.schedule(this);
	}

	synchronized void stop() {
		if(future!=null) {
			future.cancel(false);
			future = null;
		}
	}

	@Override
	public void run() {
		if(System.currentTimeMillis()<retryTime) {
			return;
		}
		executing = true;
		try {
			Context ctx = replication.createContext();
			try {
				if(!ctx.isAvailable()) {
					retryTime = System.currentTimeMillis()+retryDelayMs;
					return;
				}
				replicate(ctx);
			} finally {
				ctx.close();
			}
		} catch(Exception ex) {
			Platform.log(ex, "Replication task {0} failed", this);
			retryTime = System.currentTimeMillis()+retryDelayMs;
		} finally {
			executing = false;
		}
	}

	protected abstract void replicate(Context ctx) throws JsonException;

	/**
	 * Empties the local databases of the task.
	 */
	public abstract void emptyDatabases(LocalJsonDBServer server) throws JsonException;
}
