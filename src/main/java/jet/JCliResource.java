package jet;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message texts of the task and schedule code, read from the JCliResource properties shipped
 * with the code.
 */
public class JCliResource {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("jet.JCliResource");

	private JCliResource() {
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
