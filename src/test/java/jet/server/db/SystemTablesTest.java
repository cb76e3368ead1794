/*
 * Tests the server's system tables through GlobalDataService on an HSQLDB file database built in a
 * fresh temporary home for each test. The cases are CRD info rows through CRDInfoDAO, the one-time
 * copy of rows from an old CRD_INFO_1 table, and global NLS records per locale, plus a count check
 * against a PostgreSQL batch insert. setUp builds the environment and clears the DAO singleton
 * before each test, and tearDown closes the service. The sql helper reaches the same "system"
 * database directly while the service is closed.
 */
package jet.server.db;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jet.server.ServerEnv;
import jet.server.ServerEnvBuilder;
import jet.server.db.core.GlobalDataService;
import jet.server.db.dao.CRDInfoDAO;
import jet.server.db.model.CRDInfoModel;
import jet.server.db.nls.FontNLSRecord;
import jet.server.db.nls.GlobalNLSTable;
import jet.server.db.nls.NLSType;
import jet.server.db.nls.TextNLSRecord;

/** The system tables through GlobalDataService on a file database under a temporary home. */
public class SystemTablesTest {
	private File home;

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		// Building before any open makes ServerEnv.getDBPath point into this test's home.
		ServerEnvBuilder.build(home.getPath());
		resetCRDInfoDAO();
	}

	@After
	public void tearDown() {
		GlobalDataService.close();
	}

	/** CRDInfoDAO keeps its first instance for the JVM; each test opens a new database. */
	private static void resetCRDInfoDAO() throws Exception {
		// Sets the static field "instance" to null through reflection, so the next getCRDInfoDAO
		// creates an instance bound to the current database.
		Field f = CRDInfoDAO.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private void sql(String... stmts) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + ServerEnv.getDBPath() + "system", "SA", "");
		Statement st = c.createStatement();
		for (String s : stmts)
			st.execute(s);
		// SHUTDOWN closes the file database, so the service can open the files afterwards.
		st.execute("SHUTDOWN");
		c.close();
	}

	/**
	 * Every model has catalog id 7, query type 1 and param file p_<query>.xml. The lookups by
	 * catalog id, by path and by the param file pattern rely on these values.
	 */
	private static CRDInfoModel model(String path, String query) {
		CRDInfoModel m = new CRDInfoModel();
		m.setCatalogId(7);
		m.setCatalogPath(path);
		m.setDataSource("ds");
		m.setQueryType(1);
		m.setQueryName(query);
		m.setParamFile("p_" + query + ".xml");
		// A value beyond the int range, checking that the column keeps a long.
		m.setLastModified(123456789012L);
		return m;
	}

	@Test
	public void crdInfoRows() throws Exception {
		CRDInfoDAO dao = GlobalDataService.open().getCRDInfoDAO();
		Connection c = GlobalDataService.getInstance().getDatabase().getConnector().getConnection();
		try {
			CRDInfoModel a = model("/cat.cat", "q1");
			CRDInfoModel b = model("/cat.cat", "q2");
			dao.insert(c, a);
			dao.insert(c, b);
			// Ids are assigned on insert, and the later row gets the larger id.
			assertTrue(b.getId() > a.getId());
			assertEquals("q1", dao.get(c, a.getId()).getQueryName());
			// A new model with the same fields and no id finds b through existed and get.
			CRDInfoModel key = model("/cat.cat", "q2");
			assertTrue(dao.existed(c, key));
			assertEquals(b.getId(), dao.get(c, key).getId());
			assertEquals(b.getId(), dao.get(c, 7, "ds", 1, "q2").getId());
			// The pattern p_q1% matches a's p_q1.xml and not b's p_q2.xml.
			assertEquals(a.getId(), dao.get(c, "p_q1%").getId());
			assertEquals(2, dao.getByCatalog(c, 7).size());
			assertEquals(2, dao.getByCatalog(c, "/cat.cat").size());
			a.setTaskId("task1");
			assertEquals(1, dao.update(c, a));
			assertEquals("task1", dao.get(c, a.getId()).getTaskId());
			assertEquals(123456789012L, dao.get(c, a.getId()).getLastModified());
			// Deleting a leaves only b.
			assertEquals(1, dao.delete(c, a));
			assertNull(dao.get(c, a.getId()));
			assertEquals(1, dao.listAll(c).size());
		} finally {
			c.close();
		}
	}

	@Test
	public void oldCRDRowsAreCopiedOnce() throws Exception {
		String cols = "(ID INTEGER, SVERSION INTEGER, CATALOGID INTEGER, CATALOGPATH VARCHAR(255), DATASOURCE VARCHAR(255),"
				+ " QUERYTYPE INTEGER, QUERYNAME VARCHAR(255), LASTMODIFIED BIGINT, USERNAME VARCHAR(255), PWD VARCHAR(255),"
				+ " PARAMFILE VARCHAR(255), LAZY INTEGER, RESULTVERSION INTEGER, CATALOGVERSION INTEGER,"
				+ " CATALOGLASTMODIFIED BIGINT, TASKID VARCHAR(255), CONFIGFILE VARCHAR(255))";
		// The old QUERYNAME is widened to 300 characters so row 60, whose name is 256 characters
		// long, can be stored there.
		sql("CREATE TABLE CRD_INFO_1 " + cols.replace("QUERYNAME VARCHAR(255)", "QUERYNAME VARCHAR(300)"),
				"INSERT INTO CRD_INFO_1 (ID, CATALOGID, QUERYNAME) VALUES (50, 3, 'old1')",
				"INSERT INTO CRD_INFO_1 (ID, CATALOGID, QUERYNAME) VALUES (60, 3, '" + "q".repeat(256) + "')");
		// a row that does not fit the new table: the start fails and the old rows are kept
		try {
			GlobalDataService.open();
			fail("a failed copy");
		} catch (InstantiationException e) {
			// expected
		}
		// The failed open must be closed before the direct connection touches the files.
		GlobalDataService.close();
		// With the long name shortened, the copy succeeds: the old table is dropped, the update
		// flag is set, and both rows appear under catalog 3.
		sql("UPDATE CRD_INFO_1 SET QUERYNAME = 'old2' WHERE ID = 60");
		GlobalDataService s = GlobalDataService.open();
		assertFalse(s.getDatabase().tables().contains("CRD_INFO_1"));
		assertTrue(s.getUpdateDetailsTable().isUpdating("CRD_INFO_1"));
		Connection c = s.getDatabase().getConnector().getConnection();
		assertEquals(2, s.getCRDInfoDAO().getByCatalog(c, 3).size());
		c.close();
		GlobalDataService.close();

		// the flag is set: rows of a CRD_INFO_1 made again are not copied, the table is dropped
		sql("CREATE TABLE CRD_INFO_1 " + cols, "INSERT INTO CRD_INFO_1 (ID, CATALOGID, QUERYNAME) VALUES (70, 3, 'old3')");
		// The service is opened again within the same test, so the DAO singleton is cleared as in
		// setUp.
		resetCRDInfoDAO();
		s = GlobalDataService.open();
		assertFalse(s.getDatabase().tables().contains("CRD_INFO_1"));
		c = s.getDatabase().getConnector().getConnection();
		assertEquals(2, s.getCRDInfoDAO().getByCatalog(c, 3).size());
		c.close();
	}

	@Test
	public void globalNLSRecordsByLocale() throws Exception {
		GlobalNLSTable t = GlobalDataService.open().getGlobalNLSTable();
		List recs = Arrays.asList(new Object[] {new TextNLSRecord(NLSType.LABEL, "Name", "Nom"),
				new TextNLSRecord(NLSType.COLUMN, "Name", "Nom de colonne"),
				new FontNLSRecord("Dialog", 10, "Serif", 12, false)});
		// saveNLS returns the number of records saved: 3 for France, 1 for German.
		assertEquals(3, t.saveNLS(Locale.FRANCE, recs));
		assertEquals(1, t.saveNLS(Locale.GERMAN, Arrays.asList(new Object[] {new FontNLSRecord("Dialog", 10, "Sans", 2, true)})));
		assertEquals(Arrays.asList(new Object[] {Locale.FRANCE, Locale.GERMAN}), t.availableLocales());
		List read = t.queryNLS(Locale.FRANCE);
		assertEquals(3, read.size());
		assertTrue(read.containsAll(recs));

		// The probe is matched by type and key, so COLUMN "Name" finds "Nom de colonne", not the
		// LABEL record, and its value is filled in.
		TextNLSRecord probe = new TextNLSRecord(NLSType.COLUMN, "Name", null);
		assertTrue(t.queryNLS(Locale.FRANCE, probe));
		assertEquals("Nom de colonne", probe.getValueText());
		// The font probe is matched by source face and size, then filled with the target face and
		// the relative flag.
		FontNLSRecord font = new FontNLSRecord("Dialog", 10, null, 0, false);
		assertTrue(t.queryNLS(Locale.GERMAN, font));
		assertEquals("Sans", font.getTargetFace());
		assertTrue(font.isRelative());

		// replaced: the locale keeps only the records saved last
		assertEquals(1, t.saveNLS(Locale.FRANCE, Arrays.asList(new Object[] {new TextNLSRecord(NLSType.TOC, "Name", "Nom")})));
		assertEquals(1, t.queryNLS(Locale.FRANCE).size());
		// Deleting the locale removes its one remaining record, and the locale disappears from
		// availableLocales.
		assertEquals(1, t.deleteNLS(Locale.FRANCE));
		assertEquals(0, t.queryNLS(Locale.FRANCE).size());
		assertEquals(Arrays.asList(new Object[] {Locale.GERMAN}), t.availableLocales());
	}

	/** PostgreSQL's driver with rewritten batch inserts reports each added row as SUCCESS_NO_INFO. */
	@Test
	public void globalNLSSaveCountsRowsAddedWithoutACount() throws Exception {
		String pg = "jdbc:postgresql://127.0.0.1:5432/test", schema = "nlsbatch_" + Long.toHexString(System.nanoTime());
		try (Connection c = DriverManager.getConnection(pg, "postgres", ""); Statement st = c.createStatement()) {
			st.execute("CREATE SCHEMA " + schema);
			try {
				// Appending points the system database at the new schema with batched inserts
				// rewritten. The environment is built again so these settings are read.
				try (java.io.FileWriter w = new java.io.FileWriter(new File(home, "bin/server.properties"), true)) {
					w.write("db.driver=org.postgresql.Driver\ndb.url=" + pg + "?reWriteBatchedInserts=true&currentSchema="
							+ schema + "\ndb.user=postgres\n");
				}
				ServerEnvBuilder.build(home.getPath());
				GlobalNLSTable t = GlobalDataService.open().getGlobalNLSTable();
				// Four records must be counted even though the driver reports each added row as
				// SUCCESS_NO_INFO.
				assertEquals(4, t.saveNLS(Locale.FRANCE, Arrays.asList(new Object[] {new TextNLSRecord(NLSType.LABEL, "A", "a"),
						new TextNLSRecord(NLSType.LABEL, "B", "b"), new FontNLSRecord("Dialog", 10, "Serif", 12, false),
						new FontNLSRecord("Dialog", 12, "Serif", 14, false)})));
			} finally {
				// The service is closed before the schema is dropped with CASCADE.
				GlobalDataService.close();
				st.execute("DROP SCHEMA " + schema + " CASCADE");
			}
		}
	}
}
