package com.pelmerio.commons.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

/**
 * Reads and writes JSON with Java values: objects are JsonObject, arrays JsonArray, plus
 * String, Number, Boolean and null. Parsing and writing are done by Jackson.
 */
public class JsonJavaFactory {

	public static final JsonJavaFactory instance = new JsonJavaFactory();

	private final ObjectMapper mapper = new ObjectMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

	public Object fromJson(String json) throws JsonException {
		return fromJson(new StringReader(json));
	}

	public Object fromJson(Reader json) throws JsonException {
		try {
			return toJava(mapper.readTree(json));
		} catch(IOException ex) {
			throw new JsonException(ex, "Error while parsing JSON");
		}
	}

	public String toJson(Object value) throws JsonException {
		try {
			return mapper.writeValueAsString(value);
		} catch(IOException ex) {
			throw new JsonException(ex, "Error while writing JSON");
		}
	}

	/**
	 * Writes the value to the stream, compact or indented; the stream is left open.
	 */
	public void toJson(OutputStream os, Object value, boolean compact) throws JsonException, IOException {
		if(compact) {
			mapper.writeValue(os, value);
		} else {
			mapper.writerWithDefaultPrettyPrinter().writeValue(os, value);
		}
	}

	private static Object toJava(JsonNode n) {
		if(n==null || n.isNull() || n.isMissingNode()) {
			return null;
		}
		if(n.isObject()) {
			JsonObject o = new JsonObject();
			for(Map.Entry<String,JsonNode> e: n.properties()) {
				o.put(e.getKey(), toJava(e.getValue()));
			}
			return o;
		}
		if(n.isArray()) {
			JsonArray a = new JsonArray();
			for(JsonNode c: n) {
				a.add(toJava(c));
			}
			return a;
		}
		if(n.isNumber()) {
			return n.numberValue();
		}
		if(n.isBoolean()) {
			return n.booleanValue();
		}
		return n.asText();
	}
}
