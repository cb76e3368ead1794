package jet.server.schedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import jet.cs.CustomTaskIntf;

/** A server home in a temporary folder, and a task that sleeps, for the tests. */
public class TestHome {
	/** Makes a home whose settings are the given ones plus a free RMI port, and reads them. */
	public static File create(String... settings) throws Exception {
		File home = Files.createTempDirectory("jrhome").toFile();
		Properties p = new Properties();
		try (ServerSocket s = new ServerSocket(0)) {
			p.setProperty("rmi.port", String.valueOf(s.getLocalPort()));
		}
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		new File(home, "bin").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(home, "bin/server.properties"))) {
			p.store(out, null);
		}
		jet.server.ServerEnvBuilder.build(home.getPath());
		return home;
	}

	/** Sleeps test.sleep ms, or until interrupted; counts its finished runs. */
	public static class SleepTask implements CustomTaskIntf {
		public static volatile int finished;
		private final Properties props;

		public SleepTask(Properties props) {
			this.props = props;
		}

		public String getId() {
			return props.getProperty("jrs.task_id");
		}

		public Runnable getRunnableObj() {
			return new Runnable() {
				public void run() {
					try {
						Thread.sleep(Long.parseLong(props.getProperty("test.sleep", "0")));
						finished++;
					} catch (InterruptedException e) {
						// stopped
					}
				}
			};
		}

		public void toProperties(Properties p) {
			p.putAll(props);
		}
	}
}
