package jet;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server's message texts, read from the JSvrResource properties shipped with the code.
 */
public class JSvrResource {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("jet.JSvrResource");

	private JSvrResource() {
	}

	/** The text of key, or the key itself when it has none. */
	public static String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
