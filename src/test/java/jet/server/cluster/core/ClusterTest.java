/*
 * Each test gets a fresh schema and four ports, then starts member A in @Before; tests that need B
 * launch it as a child JVM, wait for its READY line and for A to see two members, and call its
 * handler through onB. waitFor polls a condition until it holds, because cluster state reaches the
 * other member asynchronously. stopAll stops B, then A, and drops the schema even when a step
 * fails. viewMergeAndCoordinator builds views and member services by hand and does not use B.
 */
package jet.server.cluster.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import jet.server.ServerEnv;
import jet.server.api.cluster.ClusterException;
import jet.server.cluster.ClusterRuntimeException;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.db.paramlist.HistoryParamListTableImpl;
import jet.server.intf.jrs.RemoteParameterRecorder;
import jet.server.db.nls.NLSType;
import jet.server.db.nls.TextNLSRecord;
import jet.server.jrc.JRMember;
import jet.server.jrc.JRReportMember;
import jet.server.jrc.resource.nls.NLSManagerImpl;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrserver.JRRptServer;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.rmi.rpc.RpcParam;
import jet.server.schedule.TestHome;
import jet.server.storage.StorageException;
import jet.server.util.XMLUtil;

/**
 * Two report servers on loopback sharing a PostgreSQL system database (a schema of their own,
 * dropped at the end): member A in this JVM, started first (the coordinator), member B in a JVM
 * of its own, reached through its RPC handler ClusterTestMember.
 */
public class ClusterTest {
	/**
	 * The postgres user with an empty password; sql opens a fresh connection for each statement.
	 */
	private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String schema;
	private int portA, portB, groupA, groupB;
	private JRRptServer a;
	private Process b;

	/**
	 * The port is released when the socket closes, so the server configured with it can bind it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void sql(String s) throws Exception {
		try (Connection c = DriverManager.getConnection(PG, "postgres", ""); Statement st = c.createStatement()) {
			st.execute(s);
		}
	}

	/**
	 * Both members list both group ports in initial_hosts, so groupA and groupB must be chosen
	 * before either home is written; startA picks all four ports before building A's home.
	 */
	private File home(String name, int port, int group, String extra) throws Exception {
		File home = tmp.newFolder(name);
		new File(home, "bin").mkdirs();
		try (FileWriter w = new FileWriter(new File(home, "bin/server.properties"))) {
			w.write("server.name=" + name + "\nrmi.port=" + port + "\ncluster.enabled=true\ncluster.load_balance=true\n"
					+ "cluster.bind_port=" + group + "\ncluster.initial_hosts=127.0.0.1[" + groupA + "],127.0.0.1[" + groupB + "]\n"
					+ "db.driver=org.postgresql.Driver\ndb.url=" + PG + "?currentSchema=" + schema + "\ndb.user=postgres\n" + extra);
		}
		return home;
	}

	@Before
	public void startA() throws Exception {
		// nanoTime in hex keeps each test's system tables apart; stopAll drops the schema with
		// CASCADE.
		schema = "jrtest_" + Long.toHexString(System.nanoTime());
		sql("CREATE SCHEMA " + schema);
		portA = freePort();
		portB = freePort();
		groupA = freePort();
		groupB = freePort();
		a = new JRRptServer(home("sA", portA, groupA, "").getPath());
		a.start();
	}

	private void startB(String extra) throws Exception {
		File home = home("sB", portB, groupB, extra);
		// Runs ClusterTestMember with B's home as its only argument, on the same classpath, with
		// java.base patched from target/acl and java.security.acl exported to the unnamed module.
		List cmd = new ArrayList(Arrays.asList(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--patch-module", "java.base=" + new File("target/acl").getAbsolutePath(),
				"--add-exports", "java.base/java.security.acl=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				ClusterTestMember.class.getName(), home.getPath() }));
		// stderr is merged into stdout so one reader sees all of B's output.
		b = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(b.getInputStream()));
		// Lines before READY are skipped; each one checks the 60 s deadline, and a null line means
		// the child ended, which the next assertion reports.
		long end = System.currentTimeMillis() + 60000;
		String line;
		while ((line = r.readLine()) != null && !line.equals("READY"))
			assertTrue("member B did not start", System.currentTimeMillis() < end);
		assertNotNull("member B ended", line);
		// Keeps draining B's output so the child does not block on a full pipe.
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
		// B counts as started only once A's member service lists both members.
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(members().size() == 2);
			}
		});
	}

	private void stopB() throws Exception {
		if (b != null) {
			// destroy asks the process to end, letting B leave the cluster in an orderly way;
			// after 20 s it is killed forcibly.
			b.destroy();
			if (!b.waitFor(20, TimeUnit.SECONDS))
				b.destroyForcibly().waitFor();
			b = null;
		}
	}

	@After
	public void stopAll() throws Exception {
		// The finally block stops A and drops the schema even if stopping B throws.
		try {
			stopB();
		} finally {
			// A is null when a test has already stopped it itself.
			if (a != null)
				a.stop();
			sql("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	/**
	 * Sends the method name and arguments to the RPC handler named ClusterTestMember on B's RMI
	 * port and returns its result.
	 */
	private Object onB(String method, Object... args) throws Exception {
		return RemoteObjectFactory.getRpcDispatcher("127.0.0.1", portB).call(new RpcParam("ClusterTestMember", method, args));
	}

	private static List members() {
		return new ArrayList(ClusterServer.getChannel().getMemberService().getMembers());
	}

	/**
	 * Polls every 100 ms for up to 20 s; only Boolean.TRUE ends the wait, so null or false keep it
	 * polling.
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
	 * Relies on A, started first, being at index 0 of the member list.
	 */
	private JRMember memberB() {
		return (JRMember) members().get(1);
	}

	@Test
	public void membershipJoinCoordinatorAndAnnouncedLeave() throws Exception {
		startB("");
		JRMemberService ms = ClusterServer.getChannel().getMemberService();
		// A started first, so it is the coordinator.
		assertTrue(ms.isCoordinator());
		assertEquals("sB", memberB().getServerName());
		assertEquals("sA,sB", onB("members"));
		// Kept to check, after B stops, that it is among the suspected members.
		JRMember gone = memberB();
		stopB();
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(members().size() == 1);
			}
		});
		assertTrue("removed on its MSG_SHUTDOWN", ms.getSuspectedMembers().contains(gone));
	}

	@Test
	public void messagesAndRequestsReachTheMembers() throws Exception {
		startB("");
		final JRChannel ch = ClusterServer.getChannel();
		final int idA = ch.getLocalMember().getID();
		final JRReportMember mb = (JRReportMember) memberB();
		// B raises its own pending count to 7; A waits until its record of B shows 7.
		onB("setPending", Integer.valueOf(7));
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(((JRReportMember) ClusterServer.getMemberService().getMemberById(mb.getID())).getPenddingReports() == 7);
			}
		});
		// A sets its count to 5; the request to B answers with a map from member id to pending
		// count, and A waits until B's entry for A reads 5.
		ch.getMemberService().setPenddingReports(5);
		waitFor(new Callable() {
			public Object call() throws Exception {
				JRMessage req = new JRMessage(3, null);
				req.setTopic(Topic.CORE);
				req.setDest(mb.getID());
				return Boolean.valueOf(Integer.valueOf(5).equals(((Map) ch.sendRequest(req, 5000)).get(Integer.valueOf(idA))));
			}
		});
		// the history view: B's view, with the coordinator first
		JRMessage req = new JRMessage(4, null);
		req.setTopic(Topic.CORE);
		// The cast reaches every other member, here only B, so exactly one view comes back and it
		// lists the same members as A.
		List views = ch.castRequest(req, 5000);
		assertEquals(1, views.size());
		assertEquals(members(), ((JRView) views.get(0)).getMembers());
		// Asked only of B's id, the first result is B's view with both members.
		JRView first = (JRView) ch.castRequestAndReturnFirstResult(Collections.singletonList(Integer.valueOf(mb.getID())), req, true, 5000);
		assertEquals(2, first.size());
	}

	@Test
	public void sharedMapsReachTheMembers() throws Exception {
		final NLSManagerImpl nls = (NLSManagerImpl) UserDataToolkit.getNLSManager();
		// Added on A before B starts, so B can only get it when it joins.
		nls.addGlobalNLS(Locale.FRENCH, Arrays.asList(new Object[] { new TextNLSRecord(NLSType.LABEL, "Name", "Nom") }));
		startB("");
		assertEquals("a joining member takes the contents", "Nom", onB("nls", "fr", "Name"));
		// A record added on B has to reach A, and the replacement on A below has to reach B.
		onB("addNls", "fr", "City", "Ville");
		waitFor(new Callable() {
			public Object call() {
				TextNLSRecord r = nls.getGlobalNLS(Locale.FRENCH, NLSType.LABEL_ID, "City");
				return Boolean.valueOf(r != null && "Ville".equals(r.getValueText()));
			}
		});
		nls.addGlobalNLS(Locale.FRENCH, Arrays.asList(new Object[] { new TextNLSRecord(NLSType.LABEL, "Name", "Prenom") }));
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf("Prenom".equals(onB("nls", "fr", "Name")));
			}
		});
	}

	@Test
	public void tasksRunOnTheirMemberAndMoveWhenItStops() throws Exception {
		// B runs without shared memory, and the task names sB as its preferred server with a 60 s
		// sleep, so it stays active while checked.
		startB("cluster.share_memory=false\n");
		final jet.server.intf.jrs.ScheduleTaskManager tasks = a.getTaskManager().getScheduleTaskManager();
		Properties p = new Properties();
		p.setProperty("jrs.task_id", "t1");
		p.setProperty("jrs.uid", "u");
		p.setProperty("jrs.task_class", TestHome.SleepTask.class.getName());
		p.setProperty("test.sleep", "60000");
		p.setProperty("jrs.the_name_of_preferred_server", "sB");
		assertEquals("t1", tasks.runTask(p));
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(Integer.valueOf(1).equals(onB("localRuns")));
			}
		});
		// The task runs on B, so A launches nothing, yet A's schedule manager lists it as active.
		assertEquals(0, a.getTaskManager().getActiveLaunches().size());
		assertEquals(1, tasks.getActiveTasks().size());
		assertEquals("B lists it through RPC to the map holder", Integer.valueOf(1), onB("activeTasks"));
		assertEquals(Boolean.TRUE, onB("stopActiveTask", "t1"));
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(Integer.valueOf(0).equals(onB("localRuns")) && tasks.getActiveTasks().isEmpty());
			}
		});
		// exceptions of an RPC handler arrive as they were thrown
		try {
			// True and false make the handler throw an IOException and a StorageException, and
			// each arrives at A as that type.
			onB("fail", Boolean.TRUE);
			fail();
		} catch (IOException expected) {
		}
		try {
			onB("fail", Boolean.FALSE);
			fail();
		} catch (StorageException expected) {
		}
		tasks.runTask(p);
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(Integer.valueOf(1).equals(onB("localRuns")));
			}
		});
		// When B stops, the running task moves to A, whose launches become 1.
		stopB();
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(a.getTaskManager().getActiveLaunches().size() == 1);
			}
		});
		assertEquals(1, tasks.getActiveTasks().size());
		// Stopped here so its 60 s sleep does not outlast the test.
		a.getTaskManager().getScheduleTaskManager().stopActiveTask("t1");
	}

	@Test
	public void oneTransceiverPerTopic() throws Exception {
		// the start registered the storage's transceiver
		Transceiver t = ClusterServer.getTransceiver(Topic.STORAGE);
		assertTrue(t instanceof jet.server.storage.impl.StorageTransceiver);
		// A second transceiver for a topic already taken fails in its constructor and leaves the
		// first one registered.
		try {
			new Transceiver(Topic.STORAGE) {
				public void handleMessage(JRMessage msg) {
				}

				public java.io.Serializable handleRequest(JRMessage msg) {
					return null;
				}
			};
			fail();
		} catch (ClusterRuntimeException expected) {
		}
		assertSame(t, ClusterServer.getTransceiver(Topic.STORAGE));
	}

	@Test
	public void stopEndsTheChannelThreadsAndAFailedCastIsTriedAgain() throws Exception {
		// a cast that throws (here: a channel not started) is tried again with the same count
		CoreTransceiver ct = new JRChannel().getCoreTransceiver();
		for (int i = 0; i < 2; i++) {
			try {
				ct.notifyPenddingReportsChanged(Collections.singletonList(Integer.valueOf(2)), 3);
				fail("cast " + i);
			} catch (ClusterRuntimeException expected) {
			}
		}
		JRChannel ch = ClusterServer.getChannel();
		// copyThread is private, so reflection reads it to check that the storage thread ends.
		Field f = jet.server.storage.impl.StorageTransceiver.class.getDeclaredField("copyThread");
		f.setAccessible(true);
		Thread copy = (Thread) f.get(ClusterServer.getTransceiver(Topic.STORAGE));
		assertTrue(ch.isAlive() && copy.isAlive());
		// Set to null so stopAll does not stop A a second time.
		a.stop();
		a = null;
		ch.join(5000);
		copy.join(5000);
		assertFalse("the check thread ends", ch.isAlive());
		assertFalse("the copy thread ends", copy.isAlive());
	}

	/**
	 * Builds <params><r report="R"><name>value</name></r></params>, the form the recorder methods
	 * take.
	 */
	private static Document params(String report, String name, String value) throws Exception {
		return XMLUtil.loadDocument(("<params><r report=\"" + report + "\"><" + name + ">" + value + "</" + name
				+ "></r></params>").getBytes("UTF-8"));
	}

	/** The value of the report's parameter in the user's record on that member, or null. */
	private static String param(RemoteParameterRecorder r, String user, String report, String name) throws Exception {
		Document doc = r.getUserParameterRecords(user);
		Element e = doc == null ? null : XMLUtil.getElementByAttr(doc.getDocumentElement(), "report", report);
		e = e == null ? null : XMLUtil.getElementByName(e, name);
		return e == null ? null : e.getTextContent();
	}

	@Test
	public void parameterHistoryIsSharedByTheMembers() throws Exception {
		startB("");
		final String realm = ServerEnv.getActiveRealm();
		// The schema in the name keeps the user distinct in every run.
		final String user = "u" + schema;
		final RemoteParameterRecorder ra = a.getParameterRecorder();
		final RemoteParameterRecorder rb = (RemoteParameterRecorder) RemoteObjectFactory.getRemoteObject("127.0.0.1", portB,
				RemoteParameterRecorder.NAME);
		assertNull(ra.getUserParameterRecords(user));
		// saved on A, read on B
		ra.appendUsedParameter(user, params("R1", "city", "Paris"));
		// A's save must become readable on B, through the RMI recorder looked up on B's port.
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf("Paris".equals(param(rb, user, "R1", "city")));
			}
		});
		// replaced on B, read on A and in the shared table
		rb.modifyUsedParameter(user, params("R1", "city", "Rome"));
		// B's replacement must reach A and the shared table.
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf("Rome".equals(param(ra, user, "R1", "city")));
			}
		});
		HistoryParamListTableImpl table = HistoryParamListTableImpl.getInstatnce();
		Document stored = XMLUtil.loadDocument(table.getRecord(realm, user).getFile());
		assertEquals("Rome", XMLUtil.getElementByName(XMLUtil.getElementByAttr(stored.getDocumentElement(), "report", "R1"),
				"city").getTextContent());
		// One child under R1 shows the value was replaced, not appended.
		assertEquals(1, XMLUtil.getChildElements(XMLUtil.getElementByAttr(stored.getDocumentElement(), "report", "R1")).length);
		assertTrue(table.getUsers(realm).contains(user));
		// removed on B: the emptied record leaves the map and the table, on A too
		rb.removeUsedParameter(user, params("R1", "city", ""));
		// An empty value empties the record, which then moves from the saved map to the
		// removed-users map and leaves the table.
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(MapFactory.getMapForRealm(realm, MapAttr.REMOVED_USERS_MAP).containsKey(user)
						&& !MapFactory.getMapForRealm(realm, MapAttr.SAVED_PARAMETERLIST_MAP).containsKey(user));
			}
		});
		assertNull(ra.getUserParameterRecords(user));
		assertNull(rb.getUserParameterRecords(user));
		assertNull(table.getRecord(realm, user));
		assertFalse(table.getUsers(realm).contains(user));
	}

	@Test
	public void viewMergeAndCoordinator() throws ClusterException {
		// Two members built by hand, m1 listed first; no running channel is needed for this test.
		JRMember m1 = new JRReportMember(1, "127.0.0.1", 1, "m1"), m2 = new JRReportMember(2, "127.0.0.1", 2, "m2");
		JRView history = new JRView(Arrays.asList(new Object[] { m1, m2 }), false);
		history.addSharedMemoryMember(m2);
		JRView view = new JRView(Arrays.asList(new Object[] { m1, m2 }), true);
		// The merge takes the history view's shared-memory members, so the merged view lists only
		// m2.
		view.merge(history);
		assertEquals(Arrays.asList(new Object[] { m2 }), view.getSharedMemoryMembers());
		JRMemberService s1 = new JRMemberService(m1, null), s2 = new JRMemberService(m2, null);
		// A new member service starts with a view of only its own member.
		assertEquals(Arrays.asList(new Object[] { m2 }), s2.getView().getMembers());
		s1.setView(view);
		s2.setView(view);
		// With both services on the same view, m1, first in the list, is the coordinator.
		assertTrue(s1.isCoordinator());
		assertFalse(s2.isCoordinator());
		// The default shared-memory node is m2, the one shared-memory member of the merged view.
		assertEquals(m2, s1.getDefaultShareMemoryNode());
	}
}
