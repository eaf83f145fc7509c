/*
 * Adapts the JSON store REST services to a servlet-hosted application by taking the DB server,
 * session, default instance and access control from the current application and context instead of
 * from the HTTP request. Checked JsonException from these lookups is rethrown as an HTTP 500
 * error. Document requests go through a contributor that builds multipart-aware document services,
 * so uploaded forms are parsed by the servlet layer.
 */
package com.pelmerio.j2ee.services.jstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.rest.RestServiceContributor;
import com.pelmerio.j2ee.application.PelmerioJ2EEApplication;
import com.pelmerio.j2ee.application.PelmerioJ2EEManifest;
import com.pelmerio.j2ee.services.jstore.document.DocumentServiceMultipart;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.JsonStoreServiceFactory;
import com.pelmerio.jsonstore.services.document.DocumentContentFilter;
import com.pelmerio.jsonstore.services.document.DocumentService;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioContext;

/**
 * JSON store service factory for J2EE servlets
 */
public class J2EEServletJsonStoreServiceFactory extends JsonStoreServiceFactory {
	
	public J2EEServletJsonStoreServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	@Override
	public AccessControl createDefaultAccessControl() {
		// getUnchecked may return null when no application is bound; in that case, or when the
		// manifest does not enable database access, null is returned and no default access control
		// is built.
		PelmerioJ2EEApplication app = (PelmerioJ2EEApplication)PelmerioJ2EEApplication.getUnchecked();
		if(app!=null) {
			PelmerioJ2EEManifest mf = app.getJ2EEManifest();
			if(mf.isDatabase()) {
				String[] databases = app.getManifest().getDatabases();
				// Access is limited to the database names listed in the application manifest; the
				// second argument is passed as null.
				return new DefaultAccessControl(databases, null);
			}
		}
		return null;
	}
	
	@Override
    public LocalJsonDBServer getJsonDBServer() {
    	try {
    		return PelmerioApplication.get().getLocalJsonDBServer();
    	} catch(JsonException ex) {
    		// Standard conversion to the REST Errors
    		throw HttpServiceError.error500(ex);
    	}
	}

	/**
	 * The session comes from the current PelmerioContext. The HTTP context argument is not
	 * consulted.
	 */
	@Override
	public Session getSession(HttpServiceContext context) {
		try {
			return PelmerioContext.get().getSession();
		} catch(JsonException ex) {
			// Standard conversion to the REST Errors
			throw HttpServiceError.error500(ex);
		}
	}
	
	/**
	 * Default instance, based on the context
	 */
	@Override
	protected String getDefaultInstance(HttpServiceContext context, String databaseName) {
		// getUnchecked lets a missing context yield a null instance instead of an exception; the
		// database name is not used.
		PelmerioContext ctx = PelmerioContext.getUnchecked();
		if(ctx!=null) {
			return ctx.getInstanceId();
		}
		return null;
	}

	/**
	 * Override the root Document service to deal with Mime parts.
	 */
	@Override
	protected RestServiceContributor getDefaultServiceContributor() {
		return new DefaultHttpServiceContributor(this);
	}
	protected static class DefaultHttpServiceContributor extends DefaultServiceContributor {
		public DefaultHttpServiceContributor(JsonStoreServiceFactory f) {
			super(f);
		}
		@Override
		protected DocumentService newDocumentService(Database database, Store store, String indexName, String unid, DocumentContentFilter filter, boolean contentOnly) {
			return new DocumentServiceMultipart(database, store, indexName, unid, filter, contentOnly);
		}
	}
}
