// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;

import java.io.InputStreamReader;

/**
 * One document: GET reads it, PUT and POST write it from a JSON body {"json":{..}}, DELETE
 * removes it.
 */
public class DocumentService extends HttpService {

	private Store store;
	private String unid;
	private DocumentContentFilter contentFilter;
	private boolean contentOnly;

	/**
	 * The stand-in has no index: the document is found by its unid, and indexName is not used.
	 * With contentOnly, GET returns the document JSON alone.
	 */
	public DocumentService(Database database, Store store, String indexName, String unid, DocumentContentFilter contentFilter, boolean contentOnly) {
		this.store = store;
		this.unid = unid;
		this.contentFilter = contentFilter;
		this.contentOnly = contentOnly;
	}

	public DocumentContentFilter getContentFilter() {
		return contentFilter;
	}

	@Override
	public void service(HttpServiceContext context) throws Exception {
		String method = context.getMethod();
		Document doc = store.getDocument(unid);
		if(method.equals("PUT") || method.equals("POST")) {
			// A new document is stored once its content is read
			if(doc==null) {
				doc = new Document(store, unid);
			}
			readDocumentMultiPart(context, doc);
			store.putDocument(doc);
			context.emitJson(doc.toJson());
			return;
		}
		if(doc==null) {
			throw HttpServiceError.errorNotFound("Document {0} not found", unid);
		}
		if(method.equals("GET")) {
			context.emitJson(contentOnly ? doc.getJson() : doc.toJson());
		} else if(method.equals("DELETE")) {
			store.removeDocument(unid);
			context.emitJson(doc.toJson());
		} else {
			throw HttpServiceError.errorUnsupportedMethod(method);
		}
	}

	/**
	 * Reads the request body, a JSON object {"json":{..}}, into the document.
	 */
	protected void readDocumentMultiPart(HttpServiceContext context, Document doc) {
		try {
			JsonObject content = adaptContent(JsonJavaFactory.instance.fromJson(new InputStreamReader(context.getInputStream(), StringUtil.UTF_8)));
			if(contentFilter!=null) {
				Object json = content.remove("json");
				updateJson(context, doc, content);
				contentFilter.update(doc, json);
			} else {
				updateJson(context, doc, content);
			}
		} catch(HttpServiceError ex) {
			throw ex;
		} catch(Exception ex) {
			throw HttpServiceError.error500(ex, "Error while updating JSON, document {0}", doc);
		}
	}

	/**
	 * The content must be a JSON object.
	 */
	public JsonObject adaptContent(Object json) {
		if(!(json instanceof JsonObject)) {
			throw HttpServiceError.errorBadRequest("The document content must be a JSON object");
		}
		return (JsonObject)json;
	}

	/**
	 * Copies the "json" member of the content, when it is an object, to the document.
	 */
	public void updateJson(HttpServiceContext context, Document doc, JsonObject content) {
		Object json = content.get("json");
		if(json instanceof JsonObject) {
			doc.setJson((JsonObject)json);
		}
	}
}
