package com.jinfonet.webreport.util.json;

import java.util.Collection;

/**
 * A JSON array, read and written through the org.json package.
 */
public class JSONArray {
	private final org.json.JSONArray array;

	/** Parses the text of a JSON array. */
	public JSONArray(String source) throws JSONException {
		try {
			this.array = new org.json.JSONArray(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** An array of the values of the collection, in its order. */
	public JSONArray(Collection values) {
		this.array = new org.json.JSONArray(values);
	}

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	/** The object at index, or null when it is no object. */
	public JSONObject optJSONObject(int index) {
		org.json.JSONObject o = array.optJSONObject(index);
		return o == null ? null : new JSONObject(o);
	}

	/** The string at index; missing or not a string throws. */
	public String getString(int index) throws JSONException {
		try {
			return array.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String toString() {
		return array.toString();
	}
}
