package com.pelmerio.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.platforms.ApplicationEnvironmentFinder;

import java.sql.SQLException;

/**
 * The running application: its manifest and its local JSON store server.
 */
public class PelmerioApplication {

	private static PelmerioApplication application;

	private PelmerioManifest manifest;
	private LocalJsonDBServer localJsonDBServer;

	public PelmerioApplication(PelmerioManifest manifest) {
		this.manifest = manifest;
	}

	/**
	 * Returns the current application; throws IllegalStateException when none is set.
	 */
	public static PelmerioApplication get() {
		if(application==null) {
			throw new IllegalStateException("No Pelmerio application is available");
		}
		return application;
	}

	/**
	 * Returns the current application, or null when none is set.
	 */
	public static PelmerioApplication getUnchecked() {
		return application;
	}

	public static void set(PelmerioApplication app) {
		application = app;
	}

	public PelmerioManifest getManifest() {
		return manifest;
	}

	/**
	 * Created on first use, from the first "pelmerio/jsondb" bean, else from the environment
	 * (e.g. DATABASE_URL on Heroku), or without SQL context when neither gives one.
	 */
	public synchronized LocalJsonDBServer getLocalJsonDBServer() throws JsonException {
		if(localJsonDBServer==null) {
			SqlContext ctx = null;
			JsonDb jsonDb = (JsonDb)Platform.getManagedBeansService().getUnchecked("pelmerio/jsondb");
			try {
				ctx = jsonDb!=null ? jsonDb.createSqlContext() : new ApplicationEnvironmentFinder().getApplicationEnvironment().createEnvironmentSqlContext();
			} catch(SQLException ex) {
				throw new JsonException(ex,"Error while creating the SQL context of the JSON store");
			}
			localJsonDBServer = new LocalJsonDBServer(ctx);
		}
		return localJsonDBServer;
	}

	/**
	 * Closes the JSON store server, if one was created.
	 */
	public synchronized void close() {
		if(localJsonDBServer!=null) {
			localJsonDBServer.close();
			localJsonDBServer = null;
		}
	}
}
