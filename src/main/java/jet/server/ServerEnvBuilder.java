package jet.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jet.cs.ExProperties;

/**
 * Reads the server's settings from <home>/bin/server.properties, writing the file with its
 * defaults on a first start; a setting missing from the file takes its default.
 */
public class ServerEnvBuilder {
	public static final String SETTINGS_FILE = "bin" + File.separator + "server.properties";

	/** The settings of the running server. */
	public static ExProperties servEnv = defaults();

	private ServerEnvBuilder() {
	}

	static ExProperties defaults() {
		ExProperties p = new ExProperties();
		p.setProperty("server.name", "server1");
		p.setProperty("server.id", "");
		p.setProperty("rmi.host", "127.0.0.1");
		p.setProperty("rmi.port", "1129");
		p.setProperty("realm.active", "defaultRealm");
		p.setProperty("history.dir", "history");
		p.setProperty("temp.dir", "temp");
		p.setProperty("logs.dir", "logs");
		p.setProperty("style.dir", "style");
		p.setProperty("font.dir", "font");
		p.setProperty("db.dir", "db");
		// the system database on a database server (blank url: HSQLDB in db.dir)
		p.setProperty("db.driver", "");
		p.setProperty("db.url", "");
		p.setProperty("db.user", "");
		p.setProperty("db.password", "");
		p.setProperty("cluster.enabled", "false");
		p.setProperty("cluster.load_balance", "false");
		p.setProperty("cluster.name", "jrserver");
		p.setProperty("cluster.member_id", "");
		p.setProperty("cluster.bind_addr", "127.0.0.1");
		p.setProperty("cluster.bind_port", "7800");
		p.setProperty("cluster.initial_hosts", "127.0.0.1[7800]");
		p.setProperty("cluster.share_memory", "true");
		p.setProperty("storage.copies", "2");
		// a report node names the admin server whose repository it uses
		p.setProperty("admin.server.host", "");
		p.setProperty("admin.server.port", "1129");
		p.setProperty("shared.temp_dir", "");
		p.setProperty("shared.hist_dir", "false");
		p.setProperty("security.need", "true");
		// the realm's administrator, created on a first start; no password is built in
		p.setProperty("admin.user", "admin");
		p.setProperty("admin.password", "");
		p.setProperty("security.user.cache_size", "1000");
		p.setProperty("security.role.cache_size", "1000");
		p.setProperty("security.group.cache_size", "1000");
		p.setProperty("security.protection.cache_size", "1000");
		p.setProperty("multiple_parameter_values_delimiter", ";");
		p.setProperty("resource.custom_fields", "");
		p.setProperty("report.max_running", "100");
		p.setProperty("schedule.commit_interval", "60");
		p.setProperty("schedule.restore_from_file", "false");
		p.setProperty("log.error.level", "6");
		p.setProperty("log.event.level", "6");
		p.setProperty("log.debug.level", "3");
		return p;
	}

	/**
	 * Reads the settings of the server whose home folder is given and makes them the running
	 * server's settings.
	 */
	public static ExProperties build(String home) throws IOException {
		File homeDir = new File(home).getAbsoluteFile();
		File file = new File(homeDir, SETTINGS_FILE);
		ExProperties props = defaults();
		if (file.exists()) {
			ExProperties saved = new ExProperties();
			try (InputStream in = new FileInputStream(file)) {
				saved.load(in);
			}
			props.merge(saved);
		} else {
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				props.store(out, "Report server settings");
			}
		}
		props.setProperty("server.home", homeDir.getPath());
		servEnv = props;
		ServerEnv.init(homeDir.getPath());
		return props;
	}
}
