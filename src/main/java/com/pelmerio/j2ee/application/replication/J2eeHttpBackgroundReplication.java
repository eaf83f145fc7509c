package com.pelmerio.j2ee.application.replication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.replication.ConsoleReplicationProgress;
import com.pelmerio.jsonstore.replication.ReplicationChanges;
import com.pelmerio.jsonstore.replication.Replicator;
import com.pelmerio.jsonstore.replication.ReplicatorLocalDatabaseFromHttp;
import com.pelmerio.jsonstore.replication.background.BackgroundReplicationTask;
import com.pelmerio.platform.PelmerioApplication;

import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * Implementation of {@link BackgroundReplication} for the server-server replication for J2EE environments.
 * <p>
 * This class is typically extended by application to customize their background replication
 * that run in the server. Usually, the scheduling is done via the {@link TaskScheduler} class.
 * </p>
 * <br>
 */
public abstract class J2eeHttpBackgroundReplication extends J2eeBackgroundReplication {
	
	/**
	 * Replication Context
	 */
	public class ReplicationContext extends BackgroundReplicationTask.Context {
		/**
		 * The context owns this system session. close() releases it and sets it to null, after
		 * which isAvailable() reports false.
		 */
		private Session session; 

		ReplicationContext(Session session) {
			this.session = session;
		}
		
		@Override
		public String toString() {
			// The context is identified by the remote sync URL.
			return J2eeHttpBackgroundReplication.this.getSyncUrl();
		}

		public void close() throws IOException {
			StreamUtil.close(session);
			this.session = null;
		}
	
		public TaskProgress getDefaultTaskProgress() throws JsonException {
			return J2eeHttpBackgroundReplication.this.getDefaultTaskProgress();
		}

		public void notifyReplicationChanges(ReplicationChanges r) throws JsonException {
			J2eeHttpBackgroundReplication.this.notifyReplicationChanges(r);
		}
		
		public Replicator createReplicator(String databaseName,String instanceName,String remoteDatabase) throws JsonException {
			// Replicators use this context's session, which close() releases.
			return J2eeHttpBackgroundReplication.this.createReplicator(session,databaseName,instanceName,remoteDatabase);
		}
		
		public boolean isAvailable() throws JsonException {
			try {
				// Available only with an open session, a running local server and a reachable
				// remote "replication/check" endpoint. Any JsonException means unavailable.
				if(session==null) {
					return false;
				}
				if(!J2eeHttpBackgroundReplication.this.getLocalJsonDBServer().isAvailable()) {
					return false;
				}
				HttpClient httpClient = J2eeHttpBackgroundReplication.this.createHttpClient();
				// The response is ignored; only the request succeeding matters.
				httpClient.getAsJson(new String[]{"replication","check"});
				return true;
			} catch(JsonException ex) {
				return false;
			}
		}
	}

	/**
	 * Constructor
	 * 
	 */
	public J2eeHttpBackgroundReplication(PelmerioApplication application, TaskScheduler taskScheduler, ServletContext servletContext) {
		super(application,taskScheduler,servletContext);
	}
	
	/**
	 * Return the URL pointing to the JSONSTORE endpoint. 
	 * 
	 * @return an URL
	 */
	public abstract String getSyncUrl();

	/*
	 * (non-Javadoc)
	 * @see com.pelmerio.jsonstore.replication.Replicator#isTrace()
	 */
	public boolean isTrace() {
		return false;
	}
			
	/*
	 * (non-Javadoc)
	 * @see com.pelmerio.jsonstore.replication.Replicator#getThreadCount()
	 */
	public int getThreadCount() {
		// Default is disabled for server-server, ie no multhithreading replication
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelmerio.jsonstore.replication.Replicator#getMultithreadThreshold()
	 */
	public int getMultithreadThreshold() {
		// Only used when multithreading is enabled; getThreadCount() returns 0 by default.
		return 100;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelmerio.jsonstore.replication.Replicator#getCommitThreshold()
	 */
	public int getCommitThreshold() {
		return 100;
	}

	// Return the defaut user to be used on the server.
	public String getSyncUser() {
		// Null or empty means the HTTP client connects anonymously.
		return null;
	}

	// Return the defaut password to be used on the server.
	public String getSyncPassword() {
		return null;
	}
	
	// Should we synchronize from scratch when initializing
	public boolean isSyncEmptyDbOnStart() {
		// When true, initTask empties the local databases before replication.
		return false;
	}
	
	/**
	 * Create an HTTP client to access a database endpoint.
	 * <p>
	 * The default implementation derive the parameters from the configuration:<br>
	 * - URL: the sync URL<br>
	 * - User credentials: the sync user and sync password<br>
	 * </p>
	 * 
	 * @return an Http Client.
	 * @exception JsonException in case of error.
	 */
	protected HttpClient createHttpClient() throws JsonException {
		String url = getSyncUrl();
		
		HttpClient.Authenticator auth = null;
		String userName = getSyncUser();
		// Basic authentication is used only with a non-empty user, and the password may be null.
		// Otherwise access is anonymous.
		if(StringUtil.isNotEmpty(userName)) {
			String password = getSyncPassword();
			auth = new HttpClient.BasicAuthenticator(userName,password);
		} else {
			auth = new HttpClient.AnonymousAuthenticator();
		}
		return createHttpClient(url,auth);
	}
	
	/**
	 * Helper method to create an HTTP client, configured for chunked POST.
	 * It is equivalent to call <code>Platform.getService(HttpClientService.class).createHttpClient()</code>,
	 * except that it also enables chunked and gzipped POST.
	 * 
	 * @param url
	 * @param auth
	 * @return the created {@link HttpClient}.
	 * @throws JsonException
	 */
	protected HttpClient createHttpClient(String url,HttpClient.Authenticator auth) throws JsonException {
		HttpClient httpClient = Platform.getService(HttpClientService.class).createHttpClient(url,auth);
		// POST bodies are sent chunked and gzipped, unlike a plain client from the service.
		httpClient.setChunkedPost(true);
		httpClient.setGzipPost(true);
		return httpClient; 
	}
	
	public BackgroundReplicationTask.Context createContext() throws JsonException {
		// System session created with a null instance. This throws if the local DB server is not
		// available yet.
		Session session = createLocalSession(null);
		return new ReplicationContext(session);
	}
	
	public LocalJsonDBServer getLocalJsonDBServer() throws JsonException {
		PelmerioApplication app = getApplication();
		// Null until an application is set. createLocalSession treats this as "not yet
		// initialized".
		if(app==null) {
			return null;
		}
		return app.getLocalJsonDBServer();
	}
	
	public Session createLocalSession(String instance) throws JsonException {
		LocalJsonDBServer server = getLocalJsonDBServer();
        if(server==null) {
        	// Fails rather than returning a null session.
        	throw new JsonException(null,"DB server not yet initialized");
        }
        return server.createSystemSession(instance);
	}
	
	protected void initTask(BackgroundReplicationTask task) throws JsonException {
		// Databases are emptied only when the flag is on and the server exists. A missing server
		// is skipped silently.
		if(isSyncEmptyDbOnStart()) {
			LocalJsonDBServer server = getLocalJsonDBServer();
			if(server!=null) {
				task.emptyDatabases(server);
			}
		}
	}
	
	
	public TaskProgress getDefaultTaskProgress() throws JsonException {
		// Console progress whose notify does nothing.
		return new ConsoleReplicationProgress() {
			public void notify(Object o) {
				// The default is not to do anything
			}
		};
	}
	
	/**
	 * Hook for subclasses; ignores changes by default.
	 */
	public void notifyReplicationChanges(ReplicationChanges r) throws JsonException {
		
	}
	
	public Replicator createReplicator(Session session, String databaseName, String instanceName, String remoteDatabase) throws JsonException {
		// An empty remote name means the same name on both sides, e.g. local "docs" replicates
		// with remote "docs".
		String remoteDBName = StringUtil.isEmpty(remoteDatabase) ? databaseName : remoteDatabase;
		Database db = session.getDatabase(databaseName,instanceName);
		// Each replicator gets its own HTTP client with the configured credentials.
		HttpClient httpClient = createHttpClient();
		ReplicatorLocalDatabaseFromHttp replicator = new ReplicatorLocalDatabaseFromHttp(db,httpClient,remoteDBName);
		replicator.setTrace(isTrace());
		replicator.setThreadCount(getThreadCount());
		replicator.setMultithreadThreshold(getMultithreadThreshold());
		replicator.setCommitThreshold(getCommitThreshold());
		return replicator;
	}	
}
