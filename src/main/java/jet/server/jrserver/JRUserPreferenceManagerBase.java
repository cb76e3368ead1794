/*
 * Keeps preferences for one realm and one preference kind in three layers: subclass application
 * defaults, a saved realm-wide default set, and each user's saved entries. Saved sets are cached
 * in a cluster map under a key made from the kind and the user name. On a cache miss they are read
 * from the props table when clustering is on, falling back to a properties file under the realm
 * directory. Saves write through the cache, then to the table in cluster mode or to the file
 * otherwise. Subclasses choose the map, the defaults and whether keys with no default are dropped.
 */
package jet.server.jrserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jet.server.ServerEnv;
import jet.server.api.UserPreferenceManager;
import jet.server.api.cluster.ClusterException;
import jet.server.api.http.HttpUtil;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.db.cfg.PropsTable;
import jet.server.log.ServiceLogger;

public abstract class JRUserPreferenceManagerBase implements UserPreferenceManager
{
	private final String basePath;
	protected final String realmName;
	private final String prefType;
	private final String propsSuffix = ".properties";
	private String prefName;
	private Properties defaultPref;
	private PropsTable propsTable;
	private ClusterMap prefMap;

	protected JRUserPreferenceManagerBase(String baseDir, String realmName, String prefType)
			throws Exception
	{
		// getCanonicalPath may throw IOException, and that fails construction.
		this.basePath = new File(baseDir, realmName).getCanonicalPath();
		this.realmName = realmName;
		this.prefType = prefType;
		// The abstract hooks run from here, before any subclass instance field is assigned.
		// realmName is already set, so an override may read it.
		init();
	}

	private void init() throws Exception {
		prefName = prefType;
		// propsTable is set only when clustering is on, and every later use of it sits behind the
		// same check.
		if (ServerEnv.isClusterEnabled()) {
			propsTable = ((JRRptServer) HttpUtil
					.getHttpRptServer()).getDataService().getPropsTable();
		}
		prefMap = getPrefClusterMap();
		// Application defaults are built once here and never refreshed for this instance.
		defaultPref = getAppDefaultPref();
	}

	private boolean isEmpty(String value) {
		// True only for a non-null string of length zero. Null gives false, so callers test null
		// separately where needed.
		return value != null && value.length() == 0;
	}

	private String keyFor(String user) {
		if (user == null || isEmpty(user)) {
			return prefName;
		} else {
			// Example: kind preference with user bob gives preference_bob and the file
			// basePath/bob/preference.properties. A null or empty user gives preference and
			// basePath/preference.properties.
			return prefName + '_' + user;
		}
	}

	private File fileFor(String user) {
		if (user == null || isEmpty(user)) {
			return new File(basePath, prefType + propsSuffix);
		} else {
			return new File(new File(basePath, user), prefType + propsSuffix);
		}
	}

	private Properties loadPreferences(String user) {
		String key = keyFor(user);

		// A cached entry wins. On a miss, what was read is cached, so the store is not read again
		// until that entry is evicted; after an error an empty set is returned and not cached.
		Properties prefs = (Properties) prefMap.get(key);
		if (prefs != null) {
			return prefs;
		}

		ServiceLogger.logDebug(prefType + " load: " + user);

		try {
			if (ServerEnv.isClusterEnabled()) {
				prefs = propsTable.queryProp(key);
				// An empty table result counts as nothing stored and falls through to the file.
				if (prefs.size() > 0) {
					prefMap.put(key, prefs);
					return prefs;
				}
			}

			prefs = new Properties();
			File f = fileFor(user);

			if (f.exists()) {
				InputStream is = new FileInputStream(f);
				try {
					prefs.load(is);
				} finally {
					try {
						is.close();
					} catch (Throwable e) {
					}
				}
			}
		} catch (Throwable e) {
			ServiceLogger.logError(e, 3);
			return new Properties();
		}
		if (prefs == null) {
			prefs = new Properties();
		}
		prefMap.put(key, prefs);
		return prefs;
	}

	private void savePreferences(String user, Properties prefs)
			throws IOException {
		// Only an empty name is ignored. Null passes through to the default key and file, which is
		// how saveDefaultUserPreference writes the realm-wide set.
		if (isEmpty(user)) {
			return;
		}

		ServiceLogger.logDebug(prefType + " save: " + user);

		// The returned set holds the user's stored entries as its own and the defaults only as a
		// fallback chain. So the set cached and written below contains the stored entries plus the
		// new ones, not the defaults.
		Properties userPrefs = getUserPreference(user);
		userPrefs.putAll(prefs);

		filterInvalidKeys(this.defaultPref, userPrefs);

		String key = keyFor(user);

		prefMap.put(key, userPrefs);

		if (ServerEnv.isClusterEnabled()) {
			try {
				propsTable.doUpdateProp(key, userPrefs, true);
				return;
			} catch (SQLException se) {
				throw new IOException(se);
			}
		}

		File f = fileFor(user);
		f.getParentFile().mkdirs();

		OutputStream os = new FileOutputStream(f);
		try {
			userPrefs.store(os, null);
		} finally {
			try {
				os.close();
			} catch (Throwable e) {
			}
		}
	}

	private void deletePreferences(String user) throws IOException {
		if (isEmpty(user)) {
			return;
		}

		ServiceLogger.logDebug(prefType + " delete: " + user);

		String key = keyFor(user);

		// The cache entry is removed so the next load reads the store again. In cluster mode both
		// the table row and the file are removed.
		prefMap.remove(key);

		if (ServerEnv.isClusterEnabled()) {
			try {
				propsTable.deleteProp(key);
			} catch (SQLException se) {
				throw new IOException(se);
			}
		}

		File f = fileFor(user);
		f.delete();
	}

	private void filterInvalidKeys(Properties defaultPref, Properties props) {
		if (isFilterInvalidKeysOnSave()) {
			// drop keys that have no application default
			for (Iterator invalidKeyIter = props.keySet().iterator(); invalidKeyIter
					.hasNext();) {
				Object key = invalidKeyIter.next();
				// Hashtable.get ignores any defaults chain, so a key counts as valid only if it is
				// a direct key of the application defaults.
				Object prefValue = defaultPref.get(key);
				if (prefValue == null) {
					invalidKeyIter.remove();
				}
			}
		}

	}

	public final Properties getUserPreference(String user) {

		Properties defPrefs = getDefaultUserPreference();

		Properties userPrefs = loadPreferences(user);

		// getProperty falls back from the user level to the saved default and then the application
		// default. A new object is returned each time, never the cached one.
		Properties prefs = new Properties(defPrefs);
		if (userPrefs != null) {
			prefs.putAll(userPrefs);
		}
		return prefs;
	}

	public final void saveUserPreference(String userName, Properties props)
			throws IOException {
		savePreferences(userName, props);
	}

	public final Properties getDefaultUserPreference() {
		Properties appDefPrefs = this.defaultPref;

		Properties savedDefPrefs = loadPreferences(null);

		Properties prefs = new Properties(appDefPrefs);
		if (savedDefPrefs != null) {
			prefs.putAll(savedDefPrefs);
		}
		return prefs;
	}

	public final void saveDefaultUserPreference(Properties props)
			throws IOException {
		savePreferences(null, props);
	}

	public final boolean useDefaultUserPreference(String userName) {
		boolean success = false;
		try {
			// Returns false only when deleting the table row fails; the result of the file delete
			// is ignored.
			deletePreferences(userName);
			success = true;
		} catch (IOException ioe) {
			ServiceLogger.logError(ioe, 3);
		}

		return success;
	}

	public final void unloadInvlaidUserPreferences(Enumeration valid) {
		ServiceLogger.logDebug(prefType + " unloadInvlaidUserPreferences");

		List validLoadedPrefs = new ArrayList();

		// The default key is always kept. Example: users a and b of kind preference give
		// preference, preference_a and preference_b.
		validLoadedPrefs.add(keyFor(null));

		while (valid.hasMoreElements()) {
			Object validName = valid.nextElement();
			String loadedPrefName = keyFor((String) validName);
			validLoadedPrefs.add(loadedPrefName);
		}
		prefMap.retainAll(validLoadedPrefs);
	}

	protected abstract ClusterMap getPrefClusterMap() throws ClusterException;

	protected abstract boolean isFilterInvalidKeysOnSave();

	protected abstract Properties getAppDefaultPref();

	public Properties getUserPreference(String userName, String filter) {

		Properties props = new Properties();

		Properties pref = getUserPreference(userName);
		Enumeration keys = pref.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// propertyNames also covers keys from the defaults chain, so default values that match
			// the prefix are returned as well.
			if (key.startsWith(filter)) {
				props.put(key, pref.getProperty(key));
			}
		}
		return props;

	}

	public String get(String user, String name) {
		Properties props = getUserPreference(user);
		return props.getProperty(name);
	}

	public void set(String user, String name, String value) throws IOException {
		if (isEmpty(user)) {
			return;
		}

		ServiceLogger.logDebug(prefType + " save: " + user);

		Properties userPrefs = getUserPreference(user);
		userPrefs.put(name, value);

		filterInvalidKeys(this.defaultPref, userPrefs);

		String key = keyFor(user);

		prefMap.put(key, userPrefs);

		if (ServerEnv.isClusterEnabled()) {
			try {
				// In cluster mode only the changed entry goes to the table, whereas file mode
				// rewrites the user's whole stored set.
				propsTable.updateProp(key, name, value);
				return;
			} catch (SQLException se) {
				throw new IOException(se);
			}
		}

		File f = fileFor(user);
		f.getParentFile().mkdirs();

		OutputStream os = new FileOutputStream(f);
		try {
			userPrefs.store(os, null);
		} finally {
			try {
				os.close();
			} catch (Throwable e) {
			}
		}
	}
}
