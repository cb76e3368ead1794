/*
 * Holds a name and a Properties set for database objects; the getters and setProperty read and
 * write that set.
 */
package jet.server.db.core;

import java.util.Properties;

/**
 * A named database object with its properties.
 */
public abstract class AbstractDBObject {
	protected String name;
	private Properties props;

	public AbstractDBObject(String name, Properties props) {
		this.name = name;
		// A null set is replaced by an empty one, so the property calls never meet null.
		this.props = props == null ? new Properties() : props;
	}

	/** The name is the "name" property. */
	public AbstractDBObject(Properties props) {
		// With no name property, or no set at all, the name is null.
		this(props == null ? null : props.getProperty("name"), props);
	}

	public String getName() {
		return name;
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public Object setProperty(String key, String value) {
		return props.setProperty(key, value);
	}

	public String toString() {
		return getClass().getName() + "[" + name + "]";
	}
}
