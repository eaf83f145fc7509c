// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceMatcher;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceContributor;
import com.pelmerio.commons.services.rest.RestServiceFactory;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.DocumentContentFilter;
import com.pelmerio.jsonstore.services.document.DocumentService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * REST access to the JSON store:
 * GET replication/check; GET &lt;db&gt; (all the documents); GET|PUT|POST|DELETE &lt;db&gt;/&lt;store&gt;/&lt;unid&gt;;
 * GET &lt;db&gt;/&lt;store&gt;/&lt;unid&gt;/&lt;attachment&gt;.
 */
public abstract class JsonStoreServiceFactory extends RestServiceFactory {

	/**
	 * Tells which databases can be reached.
	 */
	public interface AccessControl {
		public boolean canAccess(String database);
	}

	/**
	 * Allows the listed databases only.
	 */
	public static class DefaultAccessControl implements AccessControl {
		private List<String> databases;
		/**
		 * The second argument is not used by the stand-in.
		 */
		public DefaultAccessControl(String[] databases, Object options) {
			this.databases = Arrays.asList(databases);
		}
		@Override
		public boolean canAccess(String database) {
			return databases.contains(database);
		}
	}

	/**
	 * Contributes the store's REST services.
	 */
	public static class DefaultServiceContributor extends RestServiceContributor {
		private JsonStoreServiceFactory factory;

		public DefaultServiceContributor(JsonStoreServiceFactory factory) {
			this.factory = factory;
		}

		@Override
		public void contribute(List<RestServiceBinder> binders) {
			for(String[] path: new String[][] {{"replication","check"}, {"*"}, {"*","*","*"}, {"*","*","*","*"}}) {
				binders.add(new RestServiceBinder(path) {
					@Override
					public HttpService createService(HttpServiceContext context, final String[] parts) {
						return new HttpService() {
							@Override
							public void service(HttpServiceContext context) throws Exception {
								DefaultServiceContributor.this.service(context, parts);
							}
						};
					}
				});
			}
		}

		protected void service(HttpServiceContext context, String[] parts) throws Exception {
			if(parts.length==2) {
				JsonObject status = new JsonObject();
				status.put("status", "ok");
				context.emitJson(status);
				return;
			}
			Database db = getDatabase(context, parts[0]);
			if(parts.length==1) {
				if(!context.isGet()) {
					throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
				}
				List<JsonObject> documents = new ArrayList<JsonObject>();
				for(Store s: db.getStores()) {
					for(Document d: s.getDocuments()) {
						documents.add(d.toJson());
					}
				}
				JsonObject result = new JsonObject();
				result.put("documents", documents);
				context.emitJson(result);
				return;
			}
			// Only a write creates a missing store
			Store store = db.getStore(parts[1], !context.isGet() && !context.getMethod().equals("DELETE"));
			if(store==null) {
				throw HttpServiceError.errorNotFound("Document {0} not found", parts[2]);
			}
			if(parts.length==3) {
				newDocumentService(db, store, null, parts[2], null, false).service(context);
				return;
			}
			if(!context.isGet()) {
				throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
			}
			Document doc = store.getDocument(parts[2]);
			Attachment att = doc!=null ? doc.findAttachment(parts[3]) : null;
			if(att==null) {
				throw HttpServiceError.errorNotFound("Attachment {0} not found", parts[3]);
			}
			context.emitStream(new ByteArrayInputStream(att.getContent()), att.getContentType());
		}

		/**
		 * The database of the request's instance, when the access control allows it.
		 */
		protected Database getDatabase(HttpServiceContext context, String name) throws JsonException {
			AccessControl ac = factory.getAccessControl();
			if(ac==null) {
				ac = factory.createDefaultAccessControl();
			}
			if(ac!=null && !ac.canAccess(name)) {
				throw HttpServiceError.errorForbidden("Access to database {0} is not allowed", name);
			}
			Session session = factory.getSession(context);
			Database db = session.getServer().getDatabase(factory.getDefaultInstance(context, name), name, false);
			if(db==null) {
				throw HttpServiceError.errorNotFound("Database {0} not found", name);
			}
			return db;
		}

		protected DocumentService newDocumentService(Database database, Store store, String indexName, String unid, DocumentContentFilter filter, boolean contentOnly) {
			return new DocumentService(database, store, indexName, unid, filter, contentOnly);
		}
	}

	private AccessControl accessControl;

	public JsonStoreServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	/**
	 * The access control that was set, or null.
	 */
	public AccessControl getAccessControl() {
		return accessControl;
	}

	public void setAccessControl(AccessControl accessControl) {
		this.accessControl = accessControl;
	}

	/**
	 * Used when no access control is set; null (all databases) by default.
	 */
	public AccessControl createDefaultAccessControl() {
		return null;
	}

	public abstract LocalJsonDBServer getJsonDBServer();

	/**
	 * A session of the request's user in the default instance.
	 */
	public Session getSession(HttpServiceContext context) throws JsonException {
		return getJsonDBServer().createSession(context.getUser(), getDefaultInstance(context, null));
	}

	/**
	 * The instance of a database for the request; null (the default instance) by default.
	 */
	protected String getDefaultInstance(HttpServiceContext context, String databaseName) {
		return null;
	}

	/**
	 * A leading "/[[id]]" segment names the instance (UrlInstanceFinder); it is not part of the store's path.
	 */
	@Override
	public HttpServiceMatcher match(String uri) {
		return super.match(uri.replaceFirst("^/*\\[\\[[^/]*\\]\\]", ""));
	}

	protected RestServiceContributor getDefaultServiceContributor() {
		return new DefaultServiceContributor(this);
	}

	@Override
	protected void createServicesBinders(List<RestServiceBinder> binders) {
		getDefaultServiceContributor().contribute(binders);
	}
}
