/*
 * Tests the dynamic node table kept by GlobalDataService in two ways: a record lifecycle that must
 * survive a close and reopen, and the upgrade of older DYNAMICNODE_2 and DYNAMICNODE_3 tables.
 * Each test builds a fresh server home in a temporary folder, and the @After method closes the
 * service, so every open reads only what is on disk. The upgrade tests write the old tables
 * through plain HSQLDB JDBC at the same file URL the service uses. They end that session with
 * SHUTDOWN before GlobalDataService.open runs the upgrade.
 */
package jet.server.db.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.ServerEnv;
import jet.server.ServerEnvBuilder;
import jet.server.db.core.GlobalDataService;
import jet.server.db.dao.CRDInfoDAO;

public class DynamicNodeTableImplTest {
	/**
	 * Column list of the old table layout, in insert order; every row literal below supplies its
	 * twelve values in this order. The failed-upgrade test swaps each "(256)" for "(300)" to widen
	 * all VARCHAR columns.
	 */
	private static final String OLD_COLUMNS = "NAME VARCHAR(256), ROOT VARCHAR(256), REALPATH VARCHAR(256), "
			+ "NODETYPE TINYINT, ENABLEARCHIVEPOLICY BIT, DELETED BIT, ACLID INTEGER, DESCRIPTION VARCHAR(256), "
			+ "MAXVERSIONAMOUNT INTEGER, ENABLELINKEDCAT BIT, LINKEDCAT VARCHAR(256), USEINHERITED BIT";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void build() throws Exception {
		// Builds the home inside the temporary folder, so ServerEnv.getDBPath and the database
		// files stay private to this test.
		ServerEnvBuilder.build(tmp.newFolder("home").getPath());
	}

	@After
	public void close() {
		// Closing after each test releases the database files; tests that reopen within their body
		// close first for the same reason.
		GlobalDataService.close();
	}

	@Test
	public void recordsAreInsertedReadUpdatedAndDeleted() throws Exception {
		DynamicNodeTable table = GlobalDataService.open().getDynamicNodeTable();
		// The seventh argument is read back as the ACL id (7) and the ninth as the max version
		// amount (3), as the asserts below show.
		assertTrue(table.addRecord("r1", "/", "/a/r1.cls", DynamicNodeTable.REPORT, true, false, 7, "first", 3,
				false, null, true, false, (byte) 1));
		// A folder record with a linked catalog path, used only to be found and then deleted.
		assertTrue(table.addRecord("f1", "/", "/a", DynamicNodeTable.FOLDER, false, false, 8, null, 0,
				true, "/cat.cat", false, false, (byte) 1));
		DynamicNodeRecord r = (DynamicNodeRecord) table.getRecord("r1");
		assertEquals("/a/r1.cls", r.getrealPath());
		assertEquals(DynamicNodeTable.REPORT, r.getNodeType());
		assertEquals(7, table.getAclID("r1"));
		assertEquals(3, table.getMaxVersionAmount("r1"));
		assertTrue(table.isNodeExists("f1"));
		assertFalse(table.isNodeExists("nothing"));
		// An unknown name gives null from getRecord rather than an exception.
		assertNull(table.getRecord("nothing"));

		assertTrue(table.updateAcl("r1", 9));
		assertTrue(table.updateMaxVersionAmount("r1", 5));
		assertTrue(table.updateDescriptionAndLinkedCatProp("r1", "changed", true, "/x.cat", false));
		assertTrue(table.updateEnableNLS("r1", true));
		assertTrue(table.updateStatus("r1", (byte) 2));
		assertTrue(table.deleteRecord("f1"));
		// Closing and reopening proves the updates and the delete reached the database, not just a
		// cache.
		GlobalDataService.close();

		table = GlobalDataService.open().getDynamicNodeTable();
		// Only r1 is left, because f1 was deleted before the close.
		assertEquals(1, table.getAllRecords().size());
		assertFalse(table.isNodeExists("f1"));
		r = (DynamicNodeRecord) table.getRecord("r1");
		assertEquals(9, r.getAclID());
		assertEquals(5, r.getMaxVersionAmount());
		assertEquals("changed", r.getDescription());
		// The fourth argument of updateDescriptionAndLinkedCatProp ("/x.cat") comes back as the
		// default linked catalog.
		assertEquals("/x.cat", r.getDefaultLinkedCatalog());
		assertTrue(r.isEnableNLS());
		assertEquals(2, r.getStatus());
		// After deleteAll the name r1 is free again, so re-adding it succeeds and the new values
		// (ACL 11, path /b/r1.cls) are the ones read back.
		assertTrue(table.deleteAll());
		assertEquals(0, table.getAllRecords().size());
		assertTrue(table.addRecord("r1", "/", "/b/r1.cls", DynamicNodeTable.REPORT, true, false, 11, null, 3,
				false, null, true, false, (byte) 1));
		assertEquals(11, table.getAclID("r1"));
		assertEquals("/b/r1.cls", ((DynamicNodeRecord) table.getRecord("r1")).getrealPath());
	}

	@Test
	public void failedUpgradeKeepsTheOldTable() throws Exception {
		// The database directory may not exist before the service's first open, so it is created
		// for the raw JDBC connection.
		new File(ServerEnv.getDBPath()).mkdirs();
		// Same file URL the service opens, so the tables made here are the ones it upgrades.
		String url = "jdbc:hsqldb:file:" + new File(ServerEnv.getDBPath(), GlobalDataService.DB_NAME).getPath();
		try (Connection c = DriverManager.getConnection(url, "SA", "")) {
			Statement st = c.createStatement();
			// a name longer than the new table takes fails both inserts of its row
			st.execute("CREATE TABLE DYNAMICNODE_2 (" + OLD_COLUMNS.replace("(256)", "(300)") + ")");
			// Tail shared by both rows after NAME: node type 0, ACL 4 and max version 2, among the
			// other old columns.
			String row = ",'/','/a',0,FALSE,FALSE,4,NULL,2,FALSE,NULL,TRUE)";
			// %300s pads "x" to exactly 300 characters, which fits the widened column here but not
			// the 256 the upgraded table takes.
			st.execute("INSERT INTO DYNAMICNODE_2 VALUES ('" + String.format("%300s", "x") + "'" + row);
			st.execute("INSERT INTO DYNAMICNODE_2 VALUES ('kept'" + row);
			// SHUTDOWN writes and closes the database files, so the service's open sees both rows.
			st.execute("SHUTDOWN");
		}
		try {
			// Opening runs the upgrade; the oversized name must make it fail with
			// InstantiationException.
			GlobalDataService.open();
			fail("upgrade shown as done");
		} catch (InstantiationException expected) {
			CRDInfoDAO.reset();
		}
		GlobalDataService.close();
		try (Connection c = DriverManager.getConnection(url, "SA", "")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM DYNAMICNODE_2");
			rs.next();
			// Both rows, including 'kept' which alone would have copied fine, remain in
			// DYNAMICNODE_2, so a failed upgrade leaves the old table as it was.
			assertEquals(2, rs.getInt(1));
			c.createStatement().execute("SHUTDOWN");
		}
	}

	@Test
	public void oldTablesAreUpgraded() throws Exception {
		// A real sales.cls report with a sibling sales_zh_CN_controller.xml; the asserts expect
		// the upgraded 'sales' row to have NLS enabled and the 'folder' row, whose path is the
		// directory, not to.
		File dir = tmp.newFolder("reports");
		File report = new File(dir, "sales.cls");
		report.createNewFile();
		new File(dir, "sales_zh_CN_controller.xml").createNewFile();
		String cols = OLD_COLUMNS;
		new File(ServerEnv.getDBPath()).mkdirs();
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:"
				+ new File(ServerEnv.getDBPath(), GlobalDataService.DB_NAME).getPath(), "SA", "")) {
			Statement st = c.createStatement();
			st.execute("CREATE TABLE DYNAMICNODE_2 (" + cols + ")");
			// DYNAMICNODE_3 already carries ENABLENLS and STATUS, so its row keeps TRUE and 3 as
			// given.
			st.execute("CREATE TABLE DYNAMICNODE_3 (" + cols + ", ENABLENLS BIT, STATUS TINYINT)");
			// One prepared statement fills two rows; the parameters are name, real path and node
			// type, and each row gets ACL 4 and description 'old'.
			PreparedStatement ps = c.prepareStatement("INSERT INTO DYNAMICNODE_2 VALUES (?,'/',?,?,TRUE,FALSE,4,'old',2,FALSE,NULL,TRUE)");
			ps.setString(1, "sales");
			ps.setString(2, report.getPath());
			ps.setByte(3, DynamicNodeTable.REPORT);
			ps.execute();
			ps.setString(1, "folder");
			ps.setString(2, dir.getPath());
			ps.setByte(3, DynamicNodeTable.FOLDER);
			ps.execute();
			st.execute("INSERT INTO DYNAMICNODE_3 VALUES ('three','/','/three.cls',1,FALSE,FALSE,6,NULL,1,FALSE,NULL,TRUE,TRUE,3)");
			st.execute("SHUTDOWN");
		}
		GlobalDataService service = GlobalDataService.open();
		DynamicNodeTable table = service.getDynamicNodeTable();
		// Two rows from DYNAMICNODE_2 plus one from DYNAMICNODE_3 make three records.
		assertEquals(3, table.getAllRecords().size());
		DynamicNodeRecord sales = (DynamicNodeRecord) table.getRecord("sales");
		assertTrue(sales.isEnableNLS());
		// Rows from DYNAMICNODE_2 have no status column, and both come out with status 1.
		assertEquals(1, sales.getStatus());
		assertEquals(4, sales.getAclID());
		assertEquals("old", sales.getDescription());
		DynamicNodeRecord folder = (DynamicNodeRecord) table.getRecord("folder");
		assertFalse(folder.isEnableNLS());
		assertEquals(1, folder.getStatus());
		DynamicNodeRecord three = (DynamicNodeRecord) table.getRecord("three");
		assertTrue(three.isEnableNLS());
		assertEquals(3, three.getStatus());
		// After a successful upgrade neither old table is listed any more.
		assertFalse(service.getDatabase().tables().contains("DYNAMICNODE_2"));
		assertFalse(service.getDatabase().tables().contains("DYNAMICNODE_3"));
		GlobalDataService.close();
		// Reopening does not run the upgrade again, so the count stays at three.
		assertEquals(3, GlobalDataService.open().getDynamicNodeTable().getAllRecords().size());
	}
}
