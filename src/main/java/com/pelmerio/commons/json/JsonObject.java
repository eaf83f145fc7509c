package com.pelmerio.commons.json;

import java.util.LinkedHashMap;

/**
 * JSON object: an ordered map.
 */
public class JsonObject extends LinkedHashMap<String,Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain ordered map, for values that are not JSON objects.
	 */
	public static class LinkedMap extends LinkedHashMap<String,Object> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Returns the value when it is a string, else null.
	 */
	public String getString(String key) {
		Object o = get(key);
		return o instanceof String ? (String)o : null;
	}

	/**
	 * Returns the value converted to a string, null when absent.
	 */
	public String getAsString(String key) {
		Object o = get(key);
		return o!=null ? o.toString() : null;
	}

	/**
	 * Returns the value when it is a JSON object, else null.
	 */
	public JsonObject getObject(String key) {
		Object o = get(key);
		return o instanceof JsonObject ? (JsonObject)o : null;
	}

	/**
	 * Returns the value when it is a JSON array, else null.
	 */
	public JsonArray getArray(String key) {
		Object o = get(key);
		return o instanceof JsonArray ? (JsonArray)o : null;
	}

	/**
	 * Returns the compact JSON text.
	 */
	@Override
	public String toString() {
		try {
			return JsonJavaFactory.instance.toJson(this);
		} catch(JsonException ex) {
			return super.toString();
		}
	}
}
