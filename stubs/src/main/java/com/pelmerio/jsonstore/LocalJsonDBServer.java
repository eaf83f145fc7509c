// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The local JSON store: databases by name, each one with a database per instance (null = the
 * default instance). The data is kept in memory; the SQL context, when given, is only checked
 * for availability.
 */
public class LocalJsonDBServer {

	private SqlContext sqlContext;
	private Map<String,Map<String,Database>> databases = new HashMap<String,Map<String,Database>>();

	public LocalJsonDBServer(SqlContext sqlContext) {
		this.sqlContext = sqlContext;
	}

	/**
	 * True without SQL context, else when a JDBC connection can be opened.
	 */
	public boolean isAvailable() {
		if(sqlContext==null) {
			return true;
		}
		try {
			sqlContext.getConnection().close();
			return true;
		} catch(SQLException ex) {
			return false;
		}
	}

	/**
	 * Deploys the databases: modes 0 and 1 create the missing ones, mode 2 empties them all.
	 */
	public synchronized void deploy(String[] names, int mode) {
		for(String name: names) {
			if(mode==2 || !databases.containsKey(name)) {
				databases.put(name, new HashMap<String,Database>());
			}
		}
	}

	/**
	 * The database of an instance. A database that is not deployed is created when create is
	 * true, else null is returned; the instances of a deployed database are created on demand.
	 */
	public synchronized Database getDatabase(String instanceId, String name, boolean create) {
		Map<String,Database> instances = databases.get(name);
		if(instances==null) {
			if(!create) {
				return null;
			}
			instances = new HashMap<String,Database>();
			databases.put(name, instances);
		}
		Database db = instances.get(instanceId);
		if(db==null) {
			db = new Database(name);
			instances.put(instanceId, db);
		}
		return db;
	}

	public Session createSession(User user, String instanceId) throws JsonException {
		return new Session(this, user, instanceId);
	}

	/**
	 * A session without user, used by background tasks.
	 */
	public Session createSystemSession(String instanceId) throws JsonException {
		return new Session(this, null, instanceId);
	}

	/**
	 * Drops the data.
	 */
	public synchronized void close() {
		databases.clear();
	}

	@Override
	public String toString() {
		return "in-memory JSON store"+(sqlContext!=null ? " ("+sqlContext+")" : "");
	}
}
