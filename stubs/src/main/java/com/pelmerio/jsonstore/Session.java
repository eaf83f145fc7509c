// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;

import java.io.Closeable;

/**
 * A user's access to the databases of an instance.
 */
public class Session implements Closeable {

	private LocalJsonDBServer server;
	private User user;
	private String instanceId;

	public Session(LocalJsonDBServer server, User user, String instanceId) {
		this.server = server;
		this.user = user;
		this.instanceId = instanceId;
	}

	public LocalJsonDBServer getServer() {
		return server;
	}

	/**
	 * Null for a system session.
	 */
	public User getUser() {
		return user;
	}

	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * The database in the session's instance.
	 */
	public Database getDatabase(String name) throws JsonException {
		return getDatabase(name, instanceId);
	}

	/**
	 * The database in an instance; throws when the database is not deployed.
	 */
	public Database getDatabase(String name, String instanceId) throws JsonException {
		Database db = server.getDatabase(instanceId, name, false);
		if(db==null) {
			throw new JsonException(null, "Database {0} is not deployed", name);
		}
		return db;
	}

	/**
	 * Nothing to release in memory.
	 */
	@Override
	public void close() {
	}
}
