/*
 * Map of string keys to values that can be built from a JSONObject, turning nested arrays into
 * lists and nested objects into PGObject recursively. Typed getters fall back to a default when a
 * key is missing or null.
 */
package com.syrinor;

import com.weldanex.ObjectManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PGObject extends HashMap<String, Object> {

	private static final long serialVersionUID = -9076759735691401790L;

	public PGObject() {
	}

	public PGObject(Map<String, Object> map) {
		super(map);
	}

	public PGObject(String key, Object value) {
		put(key, value);
	}

	/**
	 * Copies the map ObjectManager returns under "nameValuePairs", then rewrites values in place;
	 * only existing keys are put, so the key set doesn't change while it is iterated.
	 */
	public PGObject(JSONObject json) {
		super((Map<? extends String, ? extends Object>) new ObjectManager(json)
				.getValue("nameValuePairs"));
		for (String key : keySet()) {
			Object v = get(key);
			if (v instanceof JSONArray) {
				v = Util.toList((JSONArray) v);
			} else if (v instanceof JSONObject) {
				v = new PGObject((JSONObject) v);
			}
			put(key, v);
		}
	}

	public <T> T get(String key, T def) {
		T v = null;
		try {
			v = getValue(key);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		return v != null ? v : def;
	}

	public boolean getBoolean(String key) {
		return get(key, false);
	}

	public int getInt(String key) {
		return getNumber(key, 0).intValue();
	}

	public long getLong(String key) {
		return getNumber(key, 0).longValue();
	}

	public Number getNumber(String key, Number def) {
		Object v = get(key);
		// A value stored as the string "5" is not a Number, so getInt returns 0 for it.
		return v instanceof Number ? (Number) v : def;
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public <T> T getValue(String key) {
		return (T) get(key);
	}

	@Override
	public String toString() {
		return (String) get("name");
	}
}
