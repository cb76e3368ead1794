/*
 * Exercises the CRD manager of a report server started on a free port in a temporary home. A
 * catalog's "Sales" data source points at an HSQLDB file database holding three ORDERS rows. start
 * creates the database, writes the catalog, starts the server and registers the catalog as
 * /Sales/sales.cat. Each test then defines CRDs as READER and runs them directly or through a
 * PublishCRDTask, checking state, result versions, the cache files s1_<id>_<version>.rst, reader
 * counting, expiry and survival across a restart. stop stops the server before shutting the
 * database down.
 */
package jet.server.crd;

import static org.junit.Assert.*;

import com.jinfonet.api.crd.DataResult;
import com.jinfonet.api.crd.QueryInformation;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.dataservice.api.autocachekey.JAutoCacheKey;
import jet.server.ServerEnv;
import jet.server.api.crd.CRDInfo;
import jet.server.api.crd.CRDInfoKey;
import jet.server.api.crd.CompletedCRDInfo;
import jet.server.api.crd.RunningCRDInfo;
import jet.server.jrc.JRRemoteCRDManager;
import jet.server.jrserver.JRResourceManager;
import jet.server.jrserver.JRRptServer;
import jet.server.jrserver.JRRptServerTest;
import jet.server.schedule.LaunchableObj;

/**
 * CRDs on a started server, whose catalog queries an HSQLDB database in a temporary folder.
 */
public class CRDTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private String dbUrl;
	private JRRptServer server;
	private JRRemoteCRDManager crds;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		JRRptServerTest.useFreePort(home);
		// The true flag appends, so the settings written by useFreePort stay. server.id=s1 matches
		// the s1_ prefix that the tests expect on cache file names.
		try (FileWriter w = new FileWriter(new File(home, "bin/server.properties"), true)) {
			w.write("admin.user=admin\nadmin.password=pw\nserver.id=s1\n");
		}
		dbUrl = "jdbc:hsqldb:file:" + new File(tmp.newFolder("data"), "sales").getPath();
		// READER may read ORDERS, while NOBODY has no grant, which later makes a run as NOBODY
		// fail.
		sql("CREATE TABLE ORDERS (ID INTEGER, REGION VARCHAR(20), AMOUNT INTEGER)",
				"INSERT INTO ORDERS VALUES (1, 'East', 10)", "INSERT INTO ORDERS VALUES (2, 'East', 20)",
				"INSERT INTO ORDERS VALUES (3, 'West', 30)", "CREATE USER READER PASSWORD 'rpw'",
				"GRANT SELECT ON ORDERS TO READER", "CREATE USER NOBODY PASSWORD 'rpw'");
		File cat = new File(tmp.newFolder("files"), "sales.cat");
		// The catalog connects as SA with an empty password, and the Orders query binds its one
		// Region parameter to the "?".
		Files.write(cat.toPath(), ("datasource.Sales.driver=org.hsqldb.jdbcDriver\ndatasource.Sales.url=" + dbUrl
				+ "\ndatasource.Sales.user=SA\ndatasource.Sales.password=\n"
				+ "query.Sales.Orders=SELECT ID, AMOUNT FROM ORDERS WHERE REGION = ? ORDER BY ID\n"
				+ "query.Sales.Orders.params=Region\n").getBytes("UTF-8"));
		startServer();
		JRResourceManager rm = (JRResourceManager) server.getResourceManager();
		// The folder is created first so the catalog can be added under it, giving the path
		// /Sales/sales.cat that define and the lookups use.
		rm.addFolder("defaultRealm", "/", props("jrs.node_name", "Sales", "jrs.uid", "admin"));
		rm.addResource("/Sales", cat.getPath(), props("jrs.uid", "admin"));
	}

	/**
	 * Restart tests call this again after server.stop; it replaces both server and crds, so later
	 * calls reach the new instance.
	 */
	private void startServer() throws Exception {
		server = new JRRptServer(home.getPath());
		server.start();
		crds = server.getCRDManager();
	}

	@After
	public void stop() throws Exception {
		server.stop();
		// The server is stopped first, then SHUTDOWN closes the file database.
		sql("SHUTDOWN");
	}

	private void sql(String... stmts) throws Exception {
		try (Connection c = DriverManager.getConnection(dbUrl, "SA", "")) {
			Statement st = c.createStatement();
			for (String s : stmts)
				st.execute(s);
		}
	}

	/**
	 * Expects alternating keys and values; an odd count such as ("a","1","b") reads kv[3] and
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	private static Map region(String r) {
		Map m = new HashMap();
		m.put("Region", r);
		return m;
	}

	/**
	 * Every CRD defined here runs the named query of /Sales/sales.cat as READER with password rpw
	 * unless a run names another user.
	 */
	private ExtCRDInfo define(String query) throws Exception {
		CRDInfo info = new CRDInfo("/Sales/sales.cat", "Sales", CRDInfo.QUERY_TYPE_QUERY, query);
		info.setUserName("READER");
		info.setPassword("rpw");
		return crds.addCRD(info);
	}

	/**
	 * Each row array is printed with Arrays.toString and the results are joined with no separator,
	 * so two rows give "[1, 10][2, 20]".
	 */
	private static String rows(DataResult r) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object row : r.getParameterCRD().getRows())
			sb.append(java.util.Arrays.toString((Object[]) row));
		return sb.toString();
	}

	private static File cacheFile(String name) {
		return new File(ServerEnv.homePath + "crdcache", name);
	}

	@Test
	public void defineChangeListRemoveAndRestart() throws Exception {
		ExtCRDInfo a = define("Orders");
		ExtCRDInfo b = define("Totals");
		// A CRD of another catalog path, which getCRDsByCatalog for /Sales/sales.cat must not
		// count.
		crds.addCRD(new CRDInfo("/Other/o.cat", "Sales", 1, "Orders"));
		assertEquals("Sales", a.getDataSource());
		assertEquals("Orders", a.getQueryName());
		CRDInfo change = new CRDInfo("/Sales/sales.cat", "Sales", 1, "Totals2");
		change.setTaskId("t9");
		change.setUserName("READER2");
		assertTrue(crds.changeCRD(b.getId(), change));
		// Two: a and the changed b; the /Other CRD is excluded.
		assertEquals(2, crds.getCRDsByCatalog("/Sales/sales.cat").size());
		assertTrue(crds.removeCRD(a.getId()));
		// Removing an id that is already gone returns false.
		assertFalse(crds.removeCRD(a.getId()));
		server.stop();
		startServer();
		// After the restart the definitions are read back: b and the /Other CRD remain. The
		// changed query, task id and user of b must have been stored.
		assertEquals(2, crds.getCRDs().size());
		Vector cat = crds.getCRDsByCatalog("/Sales/sales.cat");
		assertEquals(1, cat.size());
		ExtCRDInfo back = (ExtCRDInfo) cat.get(0);
		assertEquals("Totals2", back.getQueryName());
		assertEquals("Sales", back.getDataSource());
		assertEquals("t9", back.getTaskId());
		assertEquals("READER2", back.getUserName());
	}

	@Test
	public void runDirectlyAndAsTask() throws Exception {
		final ExtCRDInfo info = define("Orders");
		assertTrue(info.isNotReady());
		// a write of another session holds the table, so the run waits and is seen running
		Connection lock = DriverManager.getConnection(dbUrl, "SA", "");
		lock.setAutoCommit(false);
		lock.createStatement().execute("INSERT INTO ORDERS VALUES (4, 'East', 40)");
		Thread run = new Thread() {
			public void run() {
				crds.runCRD(info.getId(), region("East"), null, null);
			}
		};
		run.start();
		// Polls at most 50 times 100 ms, about 5 s, for the blocked run to be listed.
		for (int i = 0; i < 50 && crds.getRunningCRDs().isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(info.isRunning());
		assertEquals("Orders", ((RunningCRDInfo) crds.getRunningCRDs().get(0)).getQueryName());
		assertFalse(crds.getRunningCRDs().get(0).toString().contains("rpw"));
		// Committing frees the table. The run then finishes with the committed row 4 included,
		// giving three East rows.
		lock.commit();
		lock.close();
		run.join(10000);
		assertTrue(info.isReady());
		// A first successful run yields version 1 and its file s1_<id>_1.rst.
		assertEquals(1, info.getResultVersion());
		assertTrue(cacheFile("s1_" + info.getId() + "_1.rst").exists());
		CRDSimpleResult r = crds.getResult(info.getId());
		assertEquals("[1, 10][2, 20][4, 40]", rows(r.generateDataResult()));
		r.releaseDataResult();
		assertTrue(((CompletedCRDInfo) crds.getCompletedCRDs().get(0)).isSuccess());

		// the given user counts: NOBODY may not read the table
		assertFalse(crds.runCRD(info.getId(), region("East"), "NOBODY", null));
		assertTrue(info.isNotReady());
		assertNull(crds.getResult(info.getId()));
		assertFalse(cacheFile("s1_" + info.getId() + "_1.rst").exists());
		String log = new String(Files.readAllBytes(new File(ServerEnv.getLogsPath(), "server.log").toPath()), "UTF-8");
		assertTrue(log.contains("NOBODY") || log.contains("privilege"));
		// the password is shown in no log line and no record of a run
		assertFalse(log.contains("rpw") || crds.getCompletedCRDs().toString().contains("rpw"));

		// Giving the CRD task id t1 lets the PublishCRDTask started with jrs.task_id t1 find it;
		// "@Region" supplies the Region value West.
		CRDInfo def = new CRDInfo("/Sales/sales.cat", "Sales", 1, "Orders");
		def.setUserName("READER");
		def.setPassword("rpw");
		def.setTaskId("t1");
		crds.changeCRD(info.getId(), def);
		LaunchableObj l = server.getTaskManager().runTask(null, props("jrs.task_class",
				"jet.server.schedule.jrtasks.PublishCRDTask", "jrs.task_id", "t1", "jrs.run_task_id", "r1", "@Region", "West"));
		// Waits up to 100 times 100 ms for the task to finish; an empty message is expected from a
		// successful run.
		for (int i = 0; i < 100 && !l.isPerformed(); i++)
			Thread.sleep(100);
		assertEquals("", l.getMessage());
		assertTrue(info.isReady());
		// The second successful run raises the version to 2; West matches one row, giving [3, 30].
		assertEquals(2, info.getResultVersion());
		assertTrue(cacheFile("s1_" + info.getId() + "_2.rst").exists());
		r = crds.getResult(info.getId());
		assertEquals("[3, 30]", rows(r.generateDataResult()));
		r.releaseDataResult();
	}

	@Test
	public void readResultsCountReadersAndExpire() throws Exception {
		ExtCRDInfo info = define("Orders");
		assertTrue(crds.runCRD(info.getId(), region("East"), null, null));
		CRDSimpleResult r = crds.getResult(info.getId());
		CRDSimpleResult r2 = crds.getResult(info.getId());
		// Both calls return the same result object, and each call counts as one reader.
		assertSame(r, r2);
		for (int i = 0; i < 3; i++)
			assertEquals("[1, 10][2, 20]", rows(r.generateDataResult()));
		File file = cacheFile("s1_" + info.getId() + "_1.rst");
		// A new run makes version 2 current and marks the version 1 result expired. Its file stays
		// until both readers have released: the first release keeps it, the second deletes it.
		assertTrue(crds.runCRD(info.getId(), region("West"), null, null));
		assertTrue(r.isExpired());
		r.releaseDataResult();
		assertTrue(file.exists());
		r2.releaseDataResult();
		assertFalse(file.exists());
		r2.releaseDataResult(); // a release after the clean-up does nothing

		// an auto cache result expires after its duration, never with 0
		File copy = cacheFile("auto.rst");
		// Copying the West result gives the auto cache result a file whose rows are [3, 30].
		Files.copy(cacheFile("s1_" + info.getId() + "_2.rst").toPath(), copy.toPath());
		QueryInformation q = CRDResultToolkit.convert(info);
		// With a duration of 300, the result is expired after the 400 ms sleep; with 0 it never
		// expires.
		AutoCacheResult auto = new AutoCacheResult(new JAutoCacheKey(q), 300, 1);
		AutoCacheResult never = new AutoCacheResult(new JAutoCacheKey(q), 0, 1);
		auto.setPersistFile(JRRemoteCRDManager.getCachePath() + "auto.rst");
		auto.setCRDCache(new jet.cache.Cache());
		// One reader is counted, so the single release below deletes auto.rst and clears the query
		// key.
		auto.increaseRefrenced();
		assertEquals("[3, 30]", rows(auto.generateDataResult()));
		assertFalse(auto.isExpired());
		Thread.sleep(400);
		assertTrue(auto.isExpired());
		assertFalse(never.isExpired());
		assertTrue(copy.exists());
		auto.releaseDataResult();
		assertFalse(copy.exists());
		assertNull(auto.getQueryKey());

		// a result file that cannot be read is not left open
		File bad = cacheFile("bad.rst");
		// An empty file, which getPrameterCRD must reject with an IOException.
		bad.createNewFile();
		never.setPersistFile(JRRemoteCRDManager.getCachePath() + "bad.rst");
		never.setCRDCache(new jet.cache.Cache());
		try {
			never.getPrameterCRD();
			fail("an empty result file");
		} catch (java.io.IOException e) {
			// expected
		}
		// Lists this process's open descriptors through /proc/self/fd, which exists on Linux. None
		// may still refer to bad.rst after the failed read.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(bad.getCanonicalPath(), fd.getCanonicalPath());
	}

	@Test
	public void currentResultIsServedAgainAfterARestart() throws Exception {
		ExtCRDInfo a = define("Orders");
		ExtCRDInfo b = define("Orders");
		for (int i = 0; i < 3; i++)
			assertTrue(crds.runCRD(a.getId(), region("East"), null, null));
		assertTrue(crds.runCRD(b.getId(), region("West"), null, null));
		server.stop();
		assertTrue(cacheFile("s1_" + b.getId() + "_1.rst").delete());
		startServer();
		// After the restart a serves its version 3 file again. b has no file, so it is not ready
		// and has no result.
		assertTrue(crds.getCRD(a.getId()).isReady());
		CRDSimpleResult r = crds.getResult(a.getId());
		assertEquals("[1, 10][2, 20]", rows(r.generateDataResult()));
		r.releaseDataResult();
		assertEquals(3, crds.getCRD(a.getId()).getResultVersion());
		assertTrue(crds.getCRD(b.getId()).isNotReady());
		assertNull(crds.getResult(b.getId()));
	}

	@Test
	public void keys() {
		CRDInfoKey q1 = new CRDInfoKey("/c.cat", "ds", 1, "q");
		CRDInfoKey q2 = new CRDInfoKey("/c.cat", "ds", 2, "q");
		CRDInfoKey p6 = new CRDInfoKey("/c.cat", "ds", 6, "q");
		// Query types 1 and 2 give equal keys with equal hash codes, while type 6 differs in both
		// directions.
		assertEquals(q1, q2);
		assertEquals(q1.hashCode(), q2.hashCode());
		assertFalse(q1.equals(p6));
		assertFalse(p6.equals(q1));
		// Two CRDInfo objects differing only in type 1 versus 2 collapse to one set entry, so
		// CRDInfo equality follows the same rule.
		assertEquals(1, new java.util.HashSet(java.util.Arrays.asList(new CRDInfo("/c.cat", "ds", 1, "q"),
				new CRDInfo("/c.cat", "ds", 2, "q"))).size());
		assertEquals(p6, new CRDInfoKey("/c.cat", "ds", 6, "q"));
		assertFalse(q1.equals(new CRDInfoKey("/c.cat", "ds", 1, "other")));
		// A null catalog path and query name compare equal to empty strings.
		assertEquals(new CRDInfoKey(null, "ds", 1, null), new CRDInfoKey("", "ds", 1, ""));
		// Result keys are equal when their CRD keys are equal and their versions match; version 3
		// against 4 differs.
		assertEquals(new CRDResultKey(q1, 3), new CRDResultKey(q2, 3));
		assertFalse(new CRDResultKey(q1, 3).equals(new CRDResultKey(q1, 4)));
	}

	@Test
	public void convertRules() {
		// Type 6 becomes query type 2 below, while type 1 stays 1 in the last assertion.
		ExtCRDInfo info = new ExtCRDInfo("/c.cat", "q", 6, "ds");
		info.setPassword("stored");
		Map configs = new HashMap();
		configs.put("jrs.ds_user", new String[] { "cu", "ignored" });
		configs.put("jrs.ds_pswd", new String[] { "cp" });
		configs.put("jrs.jdbc_url", new String[] { "jdbc:x" });
		configs.put("empty", new String[0]);
		info.setConnConfigs(configs);
		// blank runtime values: empty user and password, their configs and the URL config dropped
		QueryInformation q = CRDResultToolkit.convert(info);
		assertEquals(2, q.getType());
		assertEquals("q", q.getQueryName());
		assertEquals("ds", q.getDataSource());
		assertEquals("", q.getRuntimeUser());
		assertEquals("", q.getRuntimePwd());
		// Without runtime values no config survives, so getConfigs is null, and the stored
		// password "stored" is not used.
		assertNull(q.getConfigs());
		assertTrue(info.runtimeConnInfoEquals(q));
		// set runtime values: the runtime user and password, the first config values
		info.setRuntimeUserName("bob");
		info.setRuntimePassword("given");
		info.setRuntimeJdbcUrl("jdbc:y");
		q = CRDResultToolkit.convert(info);
		assertEquals("bob", q.getRuntimeUser());
		assertEquals("given", q.getRuntimePwd());
		// Only the first element of each config array is taken ("cu", not "ignored"), and the
		// empty array is dropped. That leaves 3 configs: user, password and URL.
		assertEquals("cu", q.getConfigs().getProperty("jrs.ds_user"));
		// The config keeps "jdbc:x" even though the runtime JDBC URL was set to "jdbc:y".
		assertEquals("jdbc:x", q.getConfigs().getProperty("jrs.jdbc_url"));
		assertEquals(3, q.getConfigs().size());
		assertEquals(1, CRDResultToolkit.convert(new ExtCRDInfo("/c.cat", "q", 1, "ds")).getType());
	}
}
