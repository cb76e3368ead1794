package jet.server.util;

import jet.cs.ExProperties;

/**
 * Settings that start empty; when made with createDefaults, a getter given a default also stores
 * that default for a key that is missing, so the next save writes it out.
 */
public class CreateDefExProperties extends ExProperties {
	private static final long serialVersionUID = 1L;

	private final boolean createDefaults;

	public CreateDefExProperties(boolean createDefaults) {
		this.createDefaults = createDefaults;
	}

	public String getProperty(String key, String def) {
		String value = getProperty(key);
		if (value != null)
			return value;
		if (createDefaults && def != null)
			setProperty(key, def);
		return def;
	}

	public int getProperty(String key, int def) {
		if (createDefaults && getProperty(key) == null)
			setProperty(key, def);
		return super.getProperty(key, def);
	}

	public boolean getProperty(String key, boolean def) {
		if (createDefaults && getProperty(key) == null)
			setProperty(key, def);
		return super.getProperty(key, def);
	}
}
