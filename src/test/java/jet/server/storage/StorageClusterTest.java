/*
 * Starts two report server members that share storage and checks, from both sides, that stored
 * files are copied, overwritten, listed, read and deleted across them. A second test checks a
 * report node that reaches the admin server over RMI. B is driven through onB, an RPC to the
 * handler StorageTestMember registers. Each test gets fresh ports from freePort and fresh homes
 * under the TemporaryFolder. Child JVMs are recorded in members so that stopAll can end them;
 * after that it stops A and drops the test's schema. Copying between members is asynchronous, so
 * the checks poll through waitFor and onDiskB.
 */
package jet.server.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.cluster.ClusterEnv;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.db.storage.StorageRecord;
import jet.server.jrserver.JRRptServer;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.rmi.rpc.RpcParam;
import jet.server.storage.impl.ClusterStorage;
import jet.server.storage.impl.StorageWrapper;

/**
 * Server A in this JVM and server B in a JVM of its own, started as the README starts them: the
 * cluster's storage on a PostgreSQL schema of their own (dropped at the end), and B as a report
 * node of A.
 */
public class StorageClusterTest {
	/**
	 * The server must accept user postgres with an empty password, since both sql() and cluster()
	 * log in that way.
	 */
	private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only storageAcrossMembers sets this. stopAll drops the schema only when it is non-null, so
	 * reportNodeThroughAdmin leaves the database alone.
	 */
	private String schema;
	private int portA, portB;
	private File homeB;
	private JRRptServer a;
	private Process b;
	/**
	 * Holds each child Process in start order, as a raw List that stopAll casts back.
	 */
	private final List members = new ArrayList();

	/**
	 * Binding port 0 lets the OS pick a free port. The socket is closed before the number is
	 * returned, so another process could take the port before the server binds it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Each call opens and closes its own connection. An SQL failure propagates to the caller.
	 */
	private static void sql(String s) throws Exception {
		try (Connection c = DriverManager.getConnection(PG, "postgres", ""); Statement st = c.createStatement()) {
			st.execute(s);
		}
	}

	/**
	 * TemporaryFolder.newFolder fails if the name already exists, so each home name can be used
	 * only once per test. The settings text is appended after the fixed lines and must be
	 * newline-separated.
	 */
	private File home(String name, int port, String settings) throws Exception {
		File home = tmp.newFolder(name);
		new File(home, "bin").mkdirs();
		try (FileWriter w = new FileWriter(new File(home, "bin/server.properties"))) {
			w.write("server.name=" + name + "\nrmi.port=" + port + "\nadmin.user=admin\nadmin.password=pw\n" + settings);
		}
		return home;
	}

	private String cluster(int groupA, int groupB, int group) {
		return "cluster.enabled=true\ncluster.bind_port=" + group + "\ncluster.initial_hosts=127.0.0.1[" + groupA
				+ "],127.0.0.1[" + groupB + "]\ndb.driver=org.postgresql.Driver\ndb.url=" + PG + "?currentSchema="
				+ schema + "\ndb.user=postgres\nstorage.copies=2\nstorage.copies.temp=1\n";
	}

	private void startB(String settings) throws Exception {
		homeB = home("sB", portB, settings);
		b = startMember(homeB);
	}

	/**
	 * Runs the java executable of the current JDK with the test's own class path, so the child
	 * loads the same classes.
	 */
	private Process startMember(File home) throws Exception {
		Process p = new ProcessBuilder(Arrays.asList(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--patch-module", "java.base=" + new File("target/acl").getAbsolutePath(),
				"--add-exports", "java.base/java.security.acl=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				StorageTestMember.class.getName(), home.getPath() })).redirectErrorStream(true).start();
		// The process is recorded before the wait, so stopAll ends it even if the READY check
		// fails.
		members.add(p);
		final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Skips output until the READY line. A null line means the child ended first, which the
		// assertion reports with the member's name.
		while ((line = r.readLine()) != null && !line.equals("READY"))
			;
		assertNotNull("member " + home.getName() + " ended", line);
		// Keeps draining the merged output so the child never blocks on a full pipe. The thread is
		// a daemon so it cannot keep the test JVM alive, and the IOException raised when the
		// process ends is ignored.
		Thread t = new Thread() {
			public void run() {
				try {
					while (r.readLine() != null)
						;
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return p;
	}

	/**
	 * destroy asks for normal termination. If the process is still running after 20 seconds, it is
	 * killed forcibly and awaited.
	 */
	private static void end(Process p) throws Exception {
		p.destroy();
		if (!p.waitFor(20, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
	}

	/**
	 * Children are ended first. The finally block makes A stop and the schema drop even when
	 * ending a child throws.
	 */
	@After
	public void stopAll() throws Exception {
		try {
			for (int i = 0; i < members.size(); i++)
				end((Process) members.get(i));
		} finally {
			if (a != null)
				a.stop();
			if (schema != null)
				sql("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	/**
	 * method must be a public method name of StorageTestMember. Primitive results come back boxed,
	 * e.g. Integer for int.
	 */
	private Object onB(String method, Object... args) throws Exception {
		return RemoteObjectFactory.getRpcDispatcher("127.0.0.1", portB).call(new RpcParam("StorageTestMember", method, args));
	}

	/**
	 * Polls every 100 ms until the condition returns Boolean.TRUE; false or null both mean "not
	 * yet". The test fails after 20 seconds, and an exception from the condition ends the wait at
	 * once.
	 */
	private static void waitFor(Callable c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(c.call())) {
			if (System.currentTimeMillis() > end)
				fail("condition not met in time");
			Thread.sleep(100);
		}
	}

	/**
	 * Creates the parent folders, overwrites any existing file, and returns the file so it can be
	 * passed to add inline.
	 */
	private static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Reads the StorageResources cluster map as seen from this JVM, i.e. from A. Returns null when
	 * the path has no record.
	 */
	private static Set holders(String path) throws Exception {
		StorageRecord r = (StorageRecord) MapFactory.getMap(MapAttr.StorageResources).get(path);
		return r == null ? null : r.getMembers();
	}

	/** Waits until the file on B's disk holds the text, or is gone for null. */
	private void onDiskB(final String rel, final String text) throws Exception {
		waitFor(new Callable() {
			public Object call() throws Exception {
				File f = new File(homeB, rel);
				return Boolean.valueOf(text == null ? !f.exists() : f.isFile() && text.equals(read(f)));
			}
		});
	}

	@Test
	public void storageAcrossMembers() throws Exception {
		// Gives a unique lowercase name per run, e.g. a nanoTime of 255 gives jrtest_ff.
		schema = "jrtest_" + Long.toHexString(System.nanoTime());
		sql("CREATE SCHEMA " + schema);
		portA = freePort();
		portB = freePort();
		// These are cluster transport ports, separate from the RMI ports.
		int groupA = freePort(), groupB = freePort();
		a = new JRRptServer(home("sA", portA, cluster(groupA, groupB, groupA)).getPath());
		a.start();
		Storage s = StorageEnv.getStorage();
		assertTrue(s instanceof ClusterStorage);
		File src = tmp.newFolder("src");
		s.add("/realm/t", write(new File(src, "early.txt"), "early"));
		// B holds no shared memory: its storage is A's, through StorageWrapper
		startB(cluster(groupA, groupB, groupB) + "cluster.share_memory=false\n");
		assertEquals(StorageWrapper.class.getSimpleName(), onB("storageClass"));
		onDiskB("realms/t/early.txt", "early");
		// A's member ID, used below as the expected only holder of the temp file.
		final Integer idA = Integer.valueOf(ClusterEnv.getMemberID());
		// Two holders means both members have the file, matching storage.copies=2.
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(holders("/realm/t/early.txt").size() == 2);
			}
		});
		s.add("/realm/t", write(new File(src, "a.txt"), "one"));
		// Adds the folder src/dir itself, so its contents appear under /realm/t/dir.
		s.add("/realm/t", write(new File(src, "dir/x.txt"), "x").getParentFile());
		onDiskB("realms/t/a.txt", "one");
		onDiskB("realms/t/dir/x.txt", "x");
		// The REALM root with the relative path t/a.txt names the same file as /realm/t/a.txt,
		// stored on disk as realms/t/a.txt.
		s.add(Storage.StorageRoot.REALM, "t/a.txt", write(new File(src, "a.txt"), "two"));
		onDiskB("realms/t/a.txt", "two");
		// one copy of a temp file: it stays on A
		s.add(Storage.StorageRoot.TEMP, "only.txt", write(new File(src, "only.txt"), "temp"));
		// A fixed sleep rather than waitFor, because the check is that no copy appears; this gives
		// one time to appear before asserting there is none.
		Thread.sleep(1000);
		assertEquals(Arrays.asList(new Object[] { idA }), Arrays.asList(holders("/temp/only.txt").toArray()));
		assertFalse(new File(homeB, "temp/only.txt").exists());
		// list takes the full path and listAll takes a path relative to the REALM root; both must
		// report three entries.
		assertEquals(3, s.list(Storage.StorageRoot.REALM, "/realm/t").size());
		assertEquals(3, s.listAll(Storage.StorageRoot.REALM, "t").size());
		assertEquals("two", read(s.get("/realm/t/a.txt")));
		assertEquals("two", read(s.map(Storage.StorageRoot.REALM, "t/a.txt")));
		assertTrue(s.exists("/realm/t/dir") && !s.exists("/realm/t/none"));
		// B: through StorageWrapper, and its transceiver forwards list requests to A
		assertEquals(Integer.valueOf(3), onB("list", "/realm/t", Boolean.FALSE));
		assertEquals(Integer.valueOf(3), onB("transceiverList", "/realm/t"));
		assertEquals("two", onB("read", "/realm/t/a.txt"));
		// B has no copy of the temp file but can still read it, so reads on B reach A.
		assertEquals("temp", onB("read", "/temp/only.txt"));
		s.delete("/realm/t/a.txt");
		// Deletion is seen through B's storage as soon as delete returns, while removal from B's
		// disk is awaited on the next line.
		assertEquals(Boolean.FALSE, onB("exists", "/realm/t/a.txt"));
		onDiskB("realms/t/a.txt", null);
		// A's storage root is taken to be the parent of its temp folder.
		assertFalse(new File(a.getResourceManager().getTempDir()).getParentFile().toPath().resolve("realms/t/a.txt").toFile().exists());
		// a resource added on B: its version file is recorded for B and copied to A
		assertEquals("/Sales", onB("addFolder", "Sales"));
		assertEquals(Boolean.TRUE, onB("addResource", "/Sales", write(new File(src, "r.cls"), "report").getPath()));
		// Waits until the first version file r_1.cls of the resource added on B is held by both
		// members.
		waitFor(new Callable() {
			public Object call() throws Exception {
				Set h = holders("/history/defaultRealm/Sales/r_1.cls");
				return Boolean.valueOf(h != null && h.size() == 2);
			}
		});
		assertEquals("report", read(s.get("/history/defaultRealm/Sales/r_1.cls")));
	}

	@Test
	public void reportNodeThroughAdmin() throws Exception {
		portA = freePort();
		portB = freePort();
		File files = tmp.newFolder("files");
		// the admin server in a JVM of its own too, so that stopping it closes its port
		Process admin = startMember(home("sA", portA, ""));
		// B has no cluster settings; it only points at the admin server's RMI port.
		startB("admin.server.host=127.0.0.1\nadmin.server.port=" + portA + "\n");
		assertEquals("/Sales", onB("addFolder", "Sales"));
		assertEquals(Boolean.TRUE, onB("addResource", "/Sales", write(new File(files, "sales.cls"), "report 1").getPath()));
		assertEquals(Boolean.TRUE, onB("addResource", "/Sales", write(new File(files, "notes.cls"), "notes").getPath()));
		// The two subnodes are sales.cls and notes.cls.
		assertEquals(Integer.valueOf(2), onB("subnodes", "/Sales"));
		assertEquals(Integer.valueOf(1), onB("latestVersion", "/Sales/notes.cls"));
		onB("removeNode", "/Sales/notes.cls");
		assertEquals(Integer.valueOf(1), onB("subnodes", "/Sales"));
		// the node copies the admin server's history files it lacks
		String rel = (String) onB("histRel", "/Sales/sales.cls");
		File local = new File(new File(homeB, "history"), rel);
		assertTrue(local.delete());
		assertEquals("report 1", onB("histFile", rel));
		assertTrue(local.delete());
		assertEquals("report 1", onB("realPath", "/Sales/sales.cls"));
		assertTrue(local.isFile());
		// the admin server stopped: the node logs it and answers null, -1, false
		end(admin);
		// subnodes returns -1 when getSubnodes returns null. latestVersion returns -1 straight
		// from the resource manager.
		assertEquals(Integer.valueOf(-1), onB("subnodes", "/Sales"));
		assertEquals(Integer.valueOf(-1), onB("latestVersion", "/Sales/sales.cls"));
		assertEquals(Boolean.FALSE, onB("addResource", "/Sales", new File(files, "notes.cls").getPath()));
		String log = read(new File(homeB, "logs/server.log"));
		assertTrue(log, log.contains("The admin server cannot be reached"));
	}
}
