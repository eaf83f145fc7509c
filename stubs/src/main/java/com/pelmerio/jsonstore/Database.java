// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A database of an instance: its stores by name.
 */
public class Database {

	private String name;
	private Map<String,Store> stores = new LinkedHashMap<String,Store>();

	public Database(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The store; a missing one is created when create is true, else null is returned.
	 */
	public synchronized Store getStore(String name, boolean create) {
		Store s = stores.get(name);
		if(s==null && create) {
			s = new Store(name);
			stores.put(name, s);
		}
		return s;
	}

	public synchronized List<Store> getStores() {
		return new ArrayList<Store>(stores.values());
	}

	/**
	 * Removes every store and document.
	 */
	public synchronized void empty() {
		stores.clear();
	}
}
