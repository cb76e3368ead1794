package com.jinfonet.webreport.util.json;

/**
 * JSON text that cannot be parsed, or a value that is missing or of another kind.
 */
public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
