/*
 * Runs a report server in this JVM and starts the monitor as a separate java process, each with
 * its own temporary home whose server.properties carries matching ports. setUp waits until the
 * report server can hand a task event to the monitor, which is how the tests know the monitor has
 * registered. The tests read the monitor's page over HTTP with basic authentication, send stop
 * actions, and run TestHome.SleepTask tasks through the report server's schedule task manager. The
 * restart test replaces the shared server field, so tearDown stops whichever server is current.
 */
package jet.server.monitor.jrmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jet.server.intf.jrs.ScheduleTaskManager;
import jet.server.jrc.JRRemoteMonitorService;
import jet.server.schedule.TestHome;
import jet.server.jrserver.JRRptServer;

/**
 * The report server in this JVM and the monitor program in another, on loopback test ports: the
 * monitor finds and registers with the report server, logs the administrator in, shows the task
 * events the report server hands it and stops tasks, also after the report server restarts;
 * without a report server and with waiting off, an internal monitor ends with status 1.
 */
public class MonitorRunTest {
	/**
	 * nextInt(20000) gives a base from 30000 to 49999; the offsets 0, 10 and 20 keep the three
	 * ports apart, and later tests add 1 to 3 on top of them.
	 */
	private static final int BASE = 30000 + new java.util.Random().nextInt(20000);
	private static final int RS_PORT = BASE, MON_RMI = BASE + 10, MON_HTTP = BASE + 20;
	private static JRRptServer server;
	private static File rsHome;
	private static Process monitor;

	/**
	 * Writes the settings as ISO-8859-1, the encoding Properties.load uses for a byte stream.
	 */
	private static File dir(String prefix, String settings) throws IOException {
		File home = Files.createTempDirectory(prefix).toFile();
		new File(home, "bin").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(home, "bin/server.properties"))) {
			out.write(settings.getBytes(StandardCharsets.ISO_8859_1));
		}
		return home;
	}

	private static Process startMonitor(File home, String... extra) throws IOException {
		Vector cmd = new Vector();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Puts target/acl into java.base and exports java.security.acl to classpath code in the
		// child JVM.
		cmd.add("--patch-module");
		cmd.add("java.base=target/acl");
		cmd.add("--add-exports");
		cmd.add("java.base/java.security.acl=ALL-UNNAMED");
		cmd.add("-Dmonitor.home=" + home.getPath());
		for (int i = 0; i < extra.length; i++)
			cmd.add(extra[i]);
		cmd.add("-cp");
		cmd.add("target/classes" + File.pathSeparator + "target/lib/*");
		cmd.add("jet.server.monitor.jrmon.JRMonitorService");
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Output and errors go to monitor.out in the monitor's home, so a failed start can be read
		// there and the child never fills an unread pipe.
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(home, "monitor.out"));
		return pb.start();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		rsHome = dir("rshome", "rmi.port=" + RS_PORT + "\nadmin.user=admin\nadmin.password=secret\n"
				+ "monitor.rmi.port=" + MON_RMI + "\n");
		server = new JRRptServer(rsHome.getPath());
		server.start();
		File monHome = dir("monhome", "admin.server.host=127.0.0.1\nadmin.server.port=" + RS_PORT
				+ "\nmonitor.rmi.port=" + MON_RMI + "\nmonitor.service.port=" + MON_HTTP
				+ "\nmonitor.homepage=http://127.0.0.1:" + MON_HTTP + "/monitor/index.jsp\n");
		monitor = startMonitor(monHome);
		Properties probe = new Properties();
		probe.setProperty("taskID", "none");
		// A probe event for task id "none"; notifyTask is polled every 200 ms until it returns
		// true, and the assertion fails after 30 s or as soon as the monitor process has died.
		probe.setProperty("taskStatus", "5");
		long end = System.currentTimeMillis() + 30000;
		while (!server.getRemoteMonitorService().notifyTask(1, probe)) {
			assertTrue("monitor did not register", System.currentTimeMillis() < end && monitor.isAlive());
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (monitor != null) {
			monitor.destroy();
			// The monitor gets up to 20 s to end before the report server it talks to is stopped.
			monitor.waitFor(20, TimeUnit.SECONDS);
		}
		if (server != null)
			server.stop();
	}

	private static int status(String path, String user, String password) throws IOException {
		return open(path, user, password).getResponseCode();
	}

	private static HttpURLConnection open(String path, String user, String password) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MON_HTTP + path).openConnection();
		// Redirects are not followed, so the stop action's 302 reaches the test.
		c.setInstanceFollowRedirects(false);
		// With no user, no Authorization header is sent, which the login test expects to get a
		// 401.
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		return c;
	}

	private static String page() throws IOException {
		HttpURLConnection c = open("/monitor/index.jsp", "admin", "secret");
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void monitorRegistersWithTheReportServer() {
		assertEquals("http://127.0.0.1:" + MON_HTTP + "/monitor/index.jsp",
				server.getRemoteMonitorService().getMonitorServerURL());
	}

	@Test
	public void onlyTheAdministratorLogsIn() throws IOException {
		// Missing credentials, a wrong password and a user other than admin all get 401; only
		// admin/secret, from the report server home, is accepted.
		assertEquals(401, status("/monitor/index.jsp", null, null));
		assertEquals(401, status("/monitor/index.jsp", "admin", "wrong"));
		assertEquals(401, status("/monitor/index.jsp", "bob", "secret"));
		assertTrue(page().contains("User admin"));
	}

	private static Properties task(String taskId, long sleep) {
		// SleepTask is the task class and test.sleep its run time in ms.
		return JRTaskMonitorTest.props("jrs.task_id", taskId, "jrs.uid", "ann", "jrs.report", "sales.cls",
				"jrs.task_class", TestHome.SleepTask.class.getName(), "test.sleep", String.valueOf(sleep));
	}

	private static String pageShowing(String text) throws Exception {
		String page = page();
		// Polls up to 50 times at 200 ms, about 10 s, then fails with the last page as the
		// message.
		for (int i = 0; i < 50 && !page.contains(text); i++) {
			Thread.sleep(200);
			page = page();
		}
		assertTrue(page, page.contains(text));
		return page;
	}

	@Test
	public void tasksRunOnTheServerShowOnThePageAndStopThere() throws Exception {
		ScheduleTaskManager tasks = server.getTaskManager().getScheduleTaskManager();
		// T1 finishes at once, T2 sleeps a minute so it stays running, and T3 sleeps 5 s under an
		// 800 ms timeout so it fails; the page then shows one task of each kind.
		tasks.runTask(task("T1", 0));
		tasks.runTask(task("T2", 60000));
		Properties slow = task("T3", 5000);
		slow.setProperty("jrs.timeout", "800");
		tasks.runTask(slow);
		pageShowing("<h2>Finished tasks (1)</h2>");
		pageShowing("<h2>Running tasks (1)</h2>");
		pageShowing("Timed out after 800 ms");
		assertTrue(pageShowing("<h2>Failed tasks (1)</h2>").contains("<td>T3</td>"));
		// The report server's statistics count three runs of sales.cls, the failed T3 included.
		Properties stat = (Properties) server.getRemoteMonitorService().getAllTaskStatistics().get(0);
		assertEquals("sales.cls", stat.getProperty("rptName"));
		assertEquals("3", stat.getProperty("runTimesNumber"));
		// The stop action answers with a redirect; the loop then waits up to 5 s for the server's
		// active task list to empty.
		assertEquals(302, status("/monitor/index.jsp?action=stop&taskID=T2", "admin", "secret"));
		for (int i = 0; i < 50 && tasks.getActiveTasks().size() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, tasks.getActiveTasks().size());
		pageShowing("<h2>Running tasks (0)</h2>");
	}

	@Test
	public void monitorFindsTheReportServerAgainAfterItRestarts() throws Exception {
		server.stop();
		// A new server on the same home and ports; the monitor is expected to find it again
		// without restarting, so the page still logs admin in and the new server knows the monitor
		// URL.
		server = new JRRptServer(rsHome.getPath());
		server.start();
		assertTrue(page().contains("User admin"));
		assertEquals("http://127.0.0.1:" + MON_HTTP + "/monitor/index.jsp",
				server.getRemoteMonitorService().getMonitorServerURL());
		ScheduleTaskManager tasks = server.getTaskManager().getScheduleTaskManager();
		tasks.runTask(task("T4", 60000));
		pageShowing("<td>T4</td>");
		assertEquals(302, status("/monitor/index.jsp?action=stop&taskID=T4", "admin", "secret"));
		for (int i = 0; i < 50 && tasks.getActiveTasks().size() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, tasks.getActiveTasks().size());
	}

	@Test
	public void internalMonitorWithoutReportServerAndWaitingOffEnds() throws Exception {
		// Ports one above the shared ones, so no report server listens there and this monitor does
		// not clash with the running one; waiting for the admin server is off.
		File home = dir("monhome", "admin.server.host=127.0.0.1\nadmin.server.port=" + (RS_PORT + 1)
				+ "\nmonitor.rmi.port=" + (MON_RMI + 1) + "\nmonitor.service.port=" + (MON_HTTP + 1)
				+ "\nmonitor.server.is_wait_for_admin=false\n");
		Process p = startMonitor(home, "-DisInternalServer=true");
		try {
			// The process has to end by itself within 90 s with exit status 1; destroy in finally
			// only cleans up a process that did not.
			assertTrue(p.waitFor(90, TimeUnit.SECONDS));
			assertEquals(1, p.exitValue());
		} finally {
			p.destroy();
		}
	}

	@Test
	public void webServerRestartsAndShutsDown() throws IOException {
		jet.server.monitor.jrmon.http.JRHttpMonitorServer web = new jet.server.monitor.jrmon.http.JRHttpMonitorServer();
		jet.cs.ExProperties props = new jet.cs.ExProperties();
		props.setProperty(MonitorEnv.MONITOR_SERVICE_PORT, MON_HTTP + 2);
		// This web server runs in this JVM on MON_HTTP + 2, and restart moves it to MON_HTTP + 3.
		web.init(props);
		web.start();
		try {
			assertEquals(MON_HTTP + 2, web.getPort());
			props.setProperty(MonitorEnv.MONITOR_SERVICE_PORT, MON_HTTP + 3);
			web.restart(props);
			assertEquals(MON_HTTP + 3, web.getPort());
			// isStarting is expected to be true for the port of the live report server and false
			// for the one above it.
			assertTrue(web.isStarting("127.0.0.1", RS_PORT));
			assertFalse(web.isStarting("127.0.0.1", RS_PORT + 1));
		} finally {
			web.shutdown();
		}
		// After shutdown the port reads -1, while the session manager is still returned.
		assertEquals(-1, web.getPort());
		assertNotNull(web.getHttpUserSessionManager());
	}
}
