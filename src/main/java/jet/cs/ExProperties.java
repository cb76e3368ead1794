package jet.cs;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Properties with typed getters and setters.
 */
public class ExProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public ExProperties() {
	}

	/**
	 * Copies every entry of other into this set; works when other is this set.
	 */
	public void merge(Properties other) {
		if (other == null || other == this)
			return;
		for (Enumeration e = other.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			setProperty(key, other.getProperty(key));
		}
	}

	public Object setProperty(String key, int value) {
		return setProperty(key, String.valueOf(value));
	}

	public Object setProperty(String key, boolean value) {
		return setProperty(key, String.valueOf(value));
	}

	public int getProperty(String key, int def) {
		return CSUtil.parseInt(getProperty(key), def);
	}

	public boolean getProperty(String key, boolean def) {
		return CSUtil.getBoolean(getProperty(key), def);
	}
}
