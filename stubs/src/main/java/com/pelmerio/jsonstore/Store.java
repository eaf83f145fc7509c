// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A store of a database: its documents by unid.
 */
public class Store {

	private String name;
	private Map<String,Document> documents = new LinkedHashMap<String,Document>();

	public Store(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The document, or null when the store has none with this unid.
	 */
	public synchronized Document getDocument(String unid) {
		return documents.get(unid);
	}

	public synchronized void putDocument(Document doc) {
		documents.put(doc.getUnid(), doc);
	}

	/**
	 * Removes the document; returns it, or null when there was none.
	 */
	public synchronized Document removeDocument(String unid) {
		return documents.remove(unid);
	}

	public synchronized List<Document> getDocuments() {
		return new ArrayList<Document>(documents.values());
	}
}
