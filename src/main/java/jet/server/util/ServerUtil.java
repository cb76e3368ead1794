package jet.server.util;

import java.util.Locale;

/**
 * Helpers of the server.
 */
public class ServerUtil {

	private ServerUtil() {
	}

	/**
	 * Evaluates the parameter values that are expressions, in place: "=today" becomes the date
	 * (yyyy-MM-dd) and "=now" the time (yyyy-MM-dd HH:mm:ss) of this moment; other values stay.
	 */
	public static void evalExpressionValues(java.util.Map params) {
		if (params == null) {
			return;
		}
		java.util.Date now = new java.util.Date();
		Object[] keys = params.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			Object v = params.get(keys[i]);
			if (!(v instanceof String)) {
				continue;
			}
			String s = ((String) v).trim();
			if (s.equalsIgnoreCase("=today")) {
				params.put(keys[i], new java.text.SimpleDateFormat("yyyy-MM-dd").format(now));
			} else if (s.equalsIgnoreCase("=now")) {
				params.put(keys[i], new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
			}
		}
	}

	/**
	 * The locale of a Locale.toString() form such as "en_US" or "ja_JP_JP" ("" gives the root
	 * locale), or null if the text is not one.
	 */
	public static Locale getLocale(String s) {
		if (s == null) {
			return null;
		}
		if (s.length() == 0) {
			return Locale.ROOT;
		}
		String[] parts = s.split("_", 3);
		for (int i = 0; i < parts.length && i < 2; i++) {
			for (int j = 0; j < parts[i].length(); j++) {
				if (!Character.isLetterOrDigit(parts[i].charAt(j))) {
					return null;
				}
			}
		}
		if (parts[0].length() == 0 && parts.length == 1) {
			return null;
		}
		switch (parts.length) {
		case 1:
			return new Locale(parts[0]);
		case 2:
			return new Locale(parts[0], parts[1]);
		default:
			return new Locale(parts[0], parts[1], parts[2]);
		}
	}

	/** The name getLocale reads back: Locale.toString(). */
	public static String getLocaleName(Locale l) {
		return l == null ? null : l.toString();
	}
}
