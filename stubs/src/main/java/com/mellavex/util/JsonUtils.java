// Stand-in for the platform's JSON helpers (over Jackson).
package com.mellavex.util;

import java.text.SimpleDateFormat;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class JsonUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JsonUtils() {
	}

	/** A parsed JSON text (object or array). */
	public static final class JsonObj {
		private final JsonNode node;

		JsonObj(JsonNode node) {
			this.node = node;
		}

		public JsonNode getNode() {
			return node;
		}
	}

	public static ObjectNode createObj() {
		return MAPPER.createObjectNode();
	}

	public static ArrayNode createArray() {
		return MAPPER.createArrayNode();
	}

	public static String toJSONString(Object o) {
		return write(MAPPER, o);
	}

	/** Dates and Calendars are written as text in dateFormat. */
	public static String toJSONString(Object o, String dateFormat) {
		return write(MAPPER.copy().setDateFormat(new SimpleDateFormat(dateFormat)), o);
	}

	private static String write(ObjectMapper m, Object o) {
		try {
			return m.writeValueAsString(o);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot write JSON: " + e.getMessage(), e);
		}
	}

	public static <T> List<T> readArray(String json, Class<T> cls) {
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, cls));
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read JSON array: " + e.getMessage(), e);
		}
	}

	public static JsonObj readObj(String json) {
		try {
			return new JsonObj(MAPPER.readTree(json));
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read JSON: " + e.getMessage(), e);
		}
	}
}
