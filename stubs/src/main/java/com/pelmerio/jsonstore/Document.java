// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON document and its attachments.
 */
public class Document {

	private Store store;
	private String unid;
	private JsonObject json = new JsonObject();
	private Map<String,Attachment> attachments = new LinkedHashMap<String,Attachment>();
	// True when changed locally since the last replication push
	private boolean changed;

	public Document(Store store, String unid) {
		this.store = store;
		this.unid = unid;
	}

	public String getUnid() {
		return unid;
	}

	public JsonObject getJson() {
		return json;
	}

	public void setJson(JsonObject json) {
		this.json = json;
		this.changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * The attachment with this name, created empty when missing.
	 */
	public synchronized Attachment getAttachment(String name) {
		Attachment a = attachments.get(name);
		if(a==null) {
			a = new Attachment();
			attachments.put(name, a);
		}
		return a;
	}

	/**
	 * The attachment with this name, or null.
	 */
	public synchronized Attachment findAttachment(String name) {
		return attachments.get(name);
	}

	/**
	 * {"store":..,"unid":..,"json":{..},"attachments":[names]}
	 */
	public synchronized JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.put("store", store.getName());
		o.put("unid", unid);
		o.put("json", json);
		o.put("attachments", new ArrayList<String>(attachments.keySet()));
		return o;
	}

	@Override
	public String toString() {
		return unid;
	}
}
