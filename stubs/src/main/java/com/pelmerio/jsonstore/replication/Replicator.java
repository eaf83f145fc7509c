// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.json.JsonException;

/**
 * Replicates a local database with another one.
 */
public abstract class Replicator {

	/**
	 * Pulls the other side's documents and/or pushes the local ones.
	 */
	public abstract ReplicationChanges replicate(boolean pull, boolean push) throws JsonException;
}
