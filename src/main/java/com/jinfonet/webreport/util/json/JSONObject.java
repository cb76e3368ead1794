package com.jinfonet.webreport.util.json;

import java.util.Iterator;

/**
 * A JSON object, read through the org.json package.
 */
public class JSONObject {
	private final org.json.JSONObject obj;

	/** Parses the text of a JSON object. */
	public JSONObject(String source) throws JSONException {
		try {
			this.obj = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject obj) {
		this.obj = obj;
	}

	/** The object under key, or null when there is none or it is no object. */
	public JSONObject optJSONObject(String key) {
		org.json.JSONObject o = obj.optJSONObject(key);
		return o == null ? null : new JSONObject(o);
	}

	/** The array under key, or null when there is none or it is no array. */
	public JSONArray optJSONArray(String key) {
		org.json.JSONArray a = obj.optJSONArray(key);
		return a == null ? null : new JSONArray(a);
	}

	/** The keys of the object. */
	public Iterator keys() {
		return obj.keys();
	}

	/** The string under key; missing or not a string throws. */
	public String getString(String key) throws JSONException {
		try {
			return obj.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String toString() {
		return obj.toString();
	}
}
