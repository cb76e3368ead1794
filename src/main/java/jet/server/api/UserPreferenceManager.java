package jet.server.api;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The preferences of the users of a realm: each user's own values over the realm default over
 * the application default.
 */
public interface UserPreferenceManager {
	/** The user's preferences, falling back to the defaults. */
	Properties getUserPreference(String user);

	/** The user's preferences whose keys start with keyPrefix, falling back to the defaults. */
	Properties getUserPreference(String user, String keyPrefix);

	/** Merges props into the user's saved values. */
	void saveUserPreference(String user, Properties props) throws IOException;

	/** The saved realm default over the application default. */
	Properties getDefaultUserPreference();

	/** Merges props into the saved realm default. */
	void saveDefaultUserPreference(Properties props) throws IOException;

	/** Drops the user's saved values, so the defaults apply; false when that failed. */
	boolean useDefaultUserPreference(String user);

	/** One preference of the user. */
	String get(String user, String name);

	/** Saves one preference of the user. */
	void set(String user, String name, String value) throws IOException;

	/** Loads the defaults into memory. */
	void loadDefaultPref();

	/** Loads the user's preferences into memory. */
	void loadPreference(String user);

	/** Drops from memory the preferences of the users not in validUsers. */
	void removePreferencesByValidUserNames(Enumeration validUsers);

	/** The same as removePreferencesByValidUserNames. */
	void unloadInvlaidUserPreferences(Enumeration validUsers);
}
