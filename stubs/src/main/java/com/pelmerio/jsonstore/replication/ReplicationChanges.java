// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.replication;

/**
 * The documents a replication pulled and pushed.
 */
public class ReplicationChanges {

	private String database;
	private int pulled;
	private int pushed;

	public ReplicationChanges(String database) {
		this.database = database;
	}

	public void addPulled() {
		pulled++;
	}

	public void addPushed() {
		pushed++;
	}

	@Override
	public String toString() {
		return database+": "+pulled+" pulled, "+pushed+" pushed";
	}
}
