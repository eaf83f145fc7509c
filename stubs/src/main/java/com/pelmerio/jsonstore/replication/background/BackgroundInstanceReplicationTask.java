// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.replication.background;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.replication.ConsoleReplicationProgress;
import com.pelmerio.jsonstore.replication.ReplicationChanges;

/**
 * Replicates one database, in each of its instances (the default one when none is given), with
 * the same database on the other side.
 */
public class BackgroundInstanceReplicationTask extends BackgroundReplicationTask {

	private String database;
	private String[] instances;
	private boolean push;
	private boolean pull;

	public void setDatabase(String database) {
		this.database = database;
	}

	public void setInstances(String[] instances) {
		this.instances = instances;
	}

	public void setPush(boolean push) {
		this.push = push;
	}

	public void setPull(boolean pull) {
		this.pull = pull;
	}

	/**
	 * The in-memory store has no transactions: the threshold is not used.
	 */
	public void setCommitThreshold(int commitThreshold) {
	}

	private String[] getInstances() {
		return instances!=null ? instances : new String[] {null};
	}

	@Override
	protected void replicate(Context ctx) throws JsonException {
		TaskProgress progress = ctx.getDefaultTaskProgress();
		for(String instance: getInstances()) {
			ReplicationChanges changes = ctx.createReplicator(database, instance, null).replicate(pull, push);
			if(progress instanceof ConsoleReplicationProgress) {
				((ConsoleReplicationProgress)progress).notify(changes);
			}
			ctx.notifyReplicationChanges(changes);
		}
	}

	@Override
	public void emptyDatabases(LocalJsonDBServer server) {
		for(String instance: getInstances()) {
			Database db = server.getDatabase(instance, database, false);
			if(db!=null) {
				db.empty();
			}
		}
	}

	@Override
	public String toString() {
		return database;
	}
}
