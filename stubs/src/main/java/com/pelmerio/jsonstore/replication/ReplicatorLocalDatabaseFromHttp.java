// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;

/**
 * Replicates a local database with a remote JSON store over HTTP: pull = GET &lt;db&gt;, push =
 * POST &lt;db&gt;/&lt;store&gt;/&lt;unid&gt; of each document changed locally. A pull does not
 * overwrite a document changed locally and not pushed yet.
 */
public class ReplicatorLocalDatabaseFromHttp extends Replicator {

	private Database database;
	private HttpClient client;
	private String remoteDatabase;
	private boolean trace;

	public ReplicatorLocalDatabaseFromHttp(Database database, HttpClient client, String remoteDatabase) {
		this.database = database;
		this.client = client;
		this.remoteDatabase = remoteDatabase;
	}

	/**
	 * Logs each replicated document.
	 */
	public void setTrace(boolean trace) {
		this.trace = trace;
	}

	/**
	 * The stand-in replicates on the calling thread: the thread count is not used.
	 */
	public void setThreadCount(int threadCount) {
	}

	/**
	 * The stand-in replicates on the calling thread: the threshold is not used.
	 */
	public void setMultithreadThreshold(int threshold) {
	}

	/**
	 * The in-memory store has no transactions: the threshold is not used.
	 */
	public void setCommitThreshold(int commitThreshold) {
	}

	@Override
	public ReplicationChanges replicate(boolean pull, boolean push) throws JsonException {
		ReplicationChanges changes = new ReplicationChanges(database.getName());
		if(pull) {
			JsonArray docs = ((JsonObject)client.getAsJson(new String[] {remoteDatabase})).getArray("documents");
			for(int i=0; i<docs.length(); i++) {
				JsonObject d = docs.getObject(i);
				Store store = database.getStore(d.getString("store"), true);
				Document doc = store.getDocument(d.getString("unid"));
				if(doc==null) {
					doc = new Document(store, d.getString("unid"));
				} else if(doc.isChanged()) {
					continue;
				}
				doc.setJson(d.getObject("json"));
				doc.setChanged(false);
				store.putDocument(doc);
				trace("Pulled", doc);
				changes.addPulled();
			}
		}
		if(push) {
			for(Store store: database.getStores()) {
				for(Document doc: store.getDocuments()) {
					if(doc.isChanged()) {
						JsonObject body = new JsonObject();
						body.put("json", doc.getJson());
						client.postAsJson(new String[] {remoteDatabase, store.getName(), doc.getUnid()}, body);
						doc.setChanged(false);
						trace("Pushed", doc);
						changes.addPushed();
					}
				}
			}
		}
		return changes;
	}

	private void trace(String action, Document doc) {
		if(trace) {
			Platform.log("{0} document {1} of {2}", action, doc, database.getName());
		}
	}
}
