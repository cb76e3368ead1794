/*
 * Tests that the report server builds its settings, folders and RMI registry from a home folder,
 * and that a started server can be stopped and started again cleanly. useFreePort gives each
 * server its own registry port by writing it into the settings file before the server is built.
 * Each test starts a JRRptServer, checks what it exposes over RMI or on disk, and stops it in a
 * finally block. That stop releases the registry and the HttpUtil server reference, so the next
 * start on the same home and port does not collide.
 */
package jet.server.jrserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.ServerEnv;
import jet.server.ServerEnvBuilder;
import jet.server.api.http.HttpUtil;
import jet.server.intf.jrs.RemoteMonitorService;
import jet.server.intf.jrs.RemoteParameterRecorder;
import jet.server.jrc.JRRemoteFileService;

public class JRRptServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a settings file that puts the server on a free loopback port. */
	public static int useFreePort(File home) throws Exception {
		// Binding to port 0 lets the operating system choose an unused port; try-with-resources
		// closes the socket again so the server can bind that port itself.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The settings file is written inside bin, so the folder must exist first or the
		// FileWriter cannot create the file.
		new File(home, "bin").mkdirs();
		try (FileWriter w = new FileWriter(new File(home, ServerEnvBuilder.SETTINGS_FILE))) {
			// Only the registry port is written; every other setting keeps its default.
			w.write("rmi.port=" + port + "\n");
		}
		return port;
	}

	@Test
	public void firstStartWritesDefaultSettings() throws Exception {
		File home = tmp.newFolder("home");
		// With no settings file in the home, build writes a default one, which gives RMI port 1129
		// and a realms path that ends in a separator.
		ServerEnvBuilder.build(home.getPath());
		assertTrue(new File(home, "bin/server.properties").isFile());
		assertEquals(1129, ServerEnv.getRMIPort());
		assertEquals(home.getAbsolutePath() + File.separator + "realms" + File.separator, ServerEnv.realmsPath);
	}

	@Test
	public void startsStopsAndStartsAgainOnTheSameHome() throws Exception {
		File home = tmp.newFolder("home");
		int port = useFreePort(home);
		// Two rounds on one home and port show that stop frees everything a second start needs.
		for (int i = 0; i < 2; i++) {
			JRRptServer server = new JRRptServer(home.getPath());
			server.start();
			try {
				// start makes the server the one HttpUtil hands out, and stop clears that
				// reference again.
				assertSame(server, HttpUtil.getHttpRptServer());
				assertTrue(new File(home, "realms/defaultRealm").isDirectory());
				assertTrue(new File(home, "history").isDirectory());
				assertTrue(new File(home, "temp").isDirectory());
				// The registry on the configured port must list at least these two names; other
				// names may be bound as well.
				assertTrue(java.util.Arrays.asList(LocateRegistry.getRegistry("127.0.0.1", port).list()).containsAll(java.util.Arrays.asList("RemoteMonitorService", "RemoteResourceManager")));
			} finally {
				server.stop();
			}
			assertNull(HttpUtil.getHttpRptServer());
			// After stop the registry must no longer answer, so list() has to throw a
			// RemoteException.
			try {
				LocateRegistry.getRegistry("127.0.0.1", port).list();
				fail("registry still answers after stop");
			} catch (java.rmi.RemoteException expected) {
			}
		}
		assertTrue(new File(home, "logs/server.log").isFile());
	}

	@Test
	public void servesEveryRemoteObjectOnTheFixedPort() throws Exception {
		File home = tmp.newFolder("home");
		new File(home, "bin").mkdirs();
		try (FileWriter w = new FileWriter(new File(home, ServerEnvBuilder.SETTINGS_FILE))) {
			// The registry listens on rmi.port, while rmi.server.fixed_port sets the port the
			// remote objects themselves are exported on.
			w.write("rmi.port=21150\nrmi.server.fixed_port=21151\n");
		}
		JRRptServer server = new JRRptServer(home.getPath());
		server.start();
		try {
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", 21150);
			for (String name : new String[] { "RemoteResourceManager", "RemoteParameterRecorder", "RemoteMonitorService" })
				assertTrue(name, registry.lookup(name).toString().contains("[127.0.0.1:21151]"));
			assertEquals("defaultRealm", ((RemoteMonitorService) registry.lookup("RemoteMonitorService")).getActiveRealm());
			assertNull(((RemoteParameterRecorder) registry.lookup("RemoteParameterRecorder")).getUserParameterRecords("amy"));
			assertEquals(File.separator, ((JRRemoteFileService) registry.lookup("RemoteFileService")).getRemoteFileSeparator());
		} finally {
			server.stop();
		}
	}
}
