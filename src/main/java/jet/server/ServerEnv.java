package jet.server;

import java.io.File;

import jet.cs.CSUtil;
import jet.cs.ExProperties;
import jet.server.log.ServiceLogger;

/**
 * The running server's environment: its folders and its settings, as ServerEnvBuilder read them.
 */
public class ServerEnv {
	/** The home folder, ending with a separator; null before the server is set up. */
	public static String homePath;
	/** The realms folder, ending with a separator. */
	public static String realmsPath;

	private static boolean adminServerLost = false;
	private static final WebPageOptions webPageOptions = new WebPageOptions();

	/** Sets the folders of the server whose home is given. */
	static void init(String home) {
		homePath = home.endsWith(File.separator) ? home : home + File.separator;
		realmsPath = homePath + "realms" + File.separator;
		adminServerLost = false;
	}

	private static String get(String key) {
		return ServerEnvBuilder.servEnv.getProperty(key);
	}

	private static String folder(String key) {
		String dir = get(key);
		File f = new File(dir);
		if (!f.isAbsolute())
			f = new File(homePath, dir);
		return f.getPath() + File.separator;
	}

	public static String getHistoryPath() {
		return folder("history.dir");
	}

	public static String getTempPath() {
		return folder("temp.dir");
	}

	public static String getLogsPath() {
		return folder("logs.dir");
	}

	/** The folder of the system database, ending with a separator. */
	public static String getDBPath() {
		return folder("db.dir");
	}

	/** The folder of the realm, ending with a separator. */
	public static String getRealmPath(String realm) {
		return realmsPath + realm + File.separator;
	}

	public static String getActiveRealm() {
		return get("realm.active");
	}

	public static String getServerName() {
		return get("server.name");
	}

	/** The id of this server, the prefix of its result files; blank when none is set. */
	public static String getServerID() {
		return get("server.id");
	}

	public static String getLocalRMIHost() {
		return get("rmi.host");
	}

	public static int getRMIPort() {
		return CSUtil.parseInt(get("rmi.port"), 1129);
	}

	/** The fixed port on which remote objects are exported, or null for any port. */
	public static String getRMIServerFixedPort() {
		String port = get("rmi.server.fixed_port");
		return port == null || port.trim().length() == 0 ? null : port.trim();
	}

	/** The host of the admin server this server is a report node of; blank on the admin server. */
	public static String getAdminServerHost() {
		String host = get("admin.server.host");
		return host == null ? "" : host.trim();
	}

	public static int getAdminServerPort() {
		return CSUtil.parseInt(get("admin.server.port"), 1129);
	}

	public static boolean needSecurity() {
		return CSUtil.getBoolean(get("security.need"), true);
	}

	public static boolean isClusterEnabled() {
		return CSUtil.getBoolean(get("cluster.enabled"), false);
	}

	/** Licence check for running in a cluster; no key is issued here, so it answers false. */
	public static boolean hasClusterLicense() {
		return false;
	}

	public static boolean isLoadBalance() {
		return CSUtil.getBoolean(get("cluster.load_balance"), false);
	}

	public static boolean isSharedTempDir() {
		String dir = getSharedTempDir();
		return dir != null && dir.trim().length() > 0;
	}

	public static String getSharedTempDir() {
		return get("shared.temp_dir");
	}

	public static boolean isSharedHistDir() {
		return CSUtil.getBoolean(get("shared.hist_dir"), false);
	}

	/** The URL of the web page set under key, or null. */
	public static String getJSPWebAppName(String key) {
		return get(key);
	}

	/** The style folder, relative to the home folder. */
	public static String getStyleFolder() {
		return get("style.dir");
	}

	/** The font folder, ending with a separator. */
	public static String getFontPath() {
		return folder("font.dir");
	}

	public static ExProperties getInstallProps() {
		return ServerEnvBuilder.servEnv;
	}

	public static int getSecurityUserCacheSize() {
		return CSUtil.parseInt(get("security.user.cache_size"), 1000);
	}

	public static int getSecurityRoleCacheSize() {
		return CSUtil.parseInt(get("security.role.cache_size"), 1000);
	}

	public static int getSecurityGroupCacheSize() {
		return CSUtil.parseInt(get("security.group.cache_size"), 1000);
	}

	public static int getSecurityProtectionCacheSize() {
		return CSUtil.parseInt(get("security.protection.cache_size"), 1000);
	}

	public static String getMultipleParameterValuesDelimiter() {
		return get("multiple_parameter_values_delimiter");
	}

	/** The names of the resources' custom fields that are turned on, comma-separated. */
	public static String getCustomFieldNames() {
		return get("resource.custom_fields");
	}

	/** Seconds of quiet before changed schedules are committed; at least 1. */
	public static int getCommitInterval() {
		return Math.max(1, CSUtil.parseInt(get("schedule.commit_interval"), 60));
	}

	public static boolean isRestoreFromFile() {
		return CSUtil.getBoolean(get("schedule.restore_from_file"), false);
	}

	/** Records that the admin server cannot be reached, and logs it once. */
	public static synchronized void dealAdminServerCrash() {
		if (!adminServerLost)
			ServiceLogger.logError("The admin server cannot be reached", 3);
		adminServerLost = true;
	}

	public WebPageOptions getWebPageOptions() {
		return webPageOptions;
	}
}
