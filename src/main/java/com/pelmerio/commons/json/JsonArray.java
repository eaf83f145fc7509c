package com.pelmerio.commons.json;

import java.util.ArrayList;

/**
 * JSON array.
 */
public class JsonArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the value at index when it is a JSON object, else null.
	 */
	public JsonObject getObject(int index) {
		Object o = get(index);
		return o instanceof JsonObject ? (JsonObject)o : null;
	}

	public int length() {
		return size();
	}
}
