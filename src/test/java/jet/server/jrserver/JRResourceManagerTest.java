/*
 * Runs repository operations through the JRResourceManager of a real JRRptServer on a temporary
 * home with a free port, acting by default as admin through the "jrs.uid" entry of each property
 * table. start() appends custom fields and admin credentials to the settings, writes four sample
 * files, starts the server and adds user bob in role staff; stop() stops it. Tests that restart
 * the server go through startServer so that rm points at the new server's manager. The tests cover
 * environment paths, listings, persistence across restarts, expiry, linked catalogs, errors,
 * permissions, renames and the same calls over an RMI stub.
 */
package jet.server.jrserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.ServerEnv;
import jet.server.api.PathInfo;
import jet.server.api.exception.NoPrivilegeException;
import jet.server.api.exception.NodeExistsException;
import jet.server.api.exception.UnknownResource;
import jet.server.db.resource.FolderRecord;
import jet.server.db.resource.VersionNodeRecord;
import jet.server.intf.jrs.RemoteResourceManager;
import jet.server.jrc.JRRemoteResourceManager;
import jet.server.jrc.resource.FolderImpl;
import jet.server.jrc.resource.PathInfoImpl;
import jet.server.jrc.resource.ResourceTreeManagerImpl;
import jet.server.jrc.security.JSPermissionImpl;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrc.security.cache.SecurityServiceImpl;
import jet.server.rmi.RemoteObjectFactory;

/**
 * The repository jobs through the resource manager of a started server, as user admin.
 */
public class JRResourceManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private File files;
	private int port;
	private JRRptServer server;
	private JRResourceManager rm;
	private SecurityServiceImpl sec;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		// The chosen port is kept for the RMI test.
		port = JRRptServerTest.useFreePort(home);
		// Owner and Region become the enabled custom fields checked later; admin.user and
		// admin.password name the administrator.
		try (FileWriter w = new FileWriter(new File(home, "bin/server.properties"), true)) {
			w.write("resource.custom_fields=Owner, Region\nadmin.user=admin\nadmin.password=pw\n");
		}
		files = tmp.newFolder("files");
		// Each file holds "content of" plus its name, so copies in the repository can be compared
		// with their sources.
		for (String name : new String[] { "sales.cat", "sales.cls", "notes.txt", "logo.png" }) {
			Files.write(new File(files, name).toPath(), ("content of " + name).getBytes("UTF-8"));
		}
		startServer();
		sec = (SecurityServiceImpl) UserDataToolkit.getSecurityService();
		sec.createUser("bob", "pw", null);
		sec.createRole("staff", "");
		sec.addUserToRole("bob", "staff");
	}

	private void startServer() throws Exception {
		server = new JRRptServer(home.getPath());
		server.start();
		rm = (JRResourceManager) server.getResourceManager();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Every table starts with jrs.uid admin; the arguments that follow are read as key and value
	 * pairs, so their count must be even.
	 */
	private static Hashtable props(String... kv) {
		Hashtable p = new Hashtable();
		p.put("jrs.uid", "admin");
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return p;
	}

	/**
	 * An empty vector gives "", which the tests use to assert an empty listing.
	 */
	private static String names(Vector v) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			b.append(i > 0 ? "," : "").append(((PathInfo) v.elementAt(i)).getName());
		}
		return b.toString();
	}

	/** /Sales with a catalog, a report, a text file and an image. */
	private void addSales(JRResourceManager m) throws Exception {
		// Adding the folder returns its path; the catalog, report and image are added from file
		// paths, and the text file by name with its source given as jrs.node_real_path.
		assertEquals("/Sales", m.addFolder("defaultRealm", "/", props("jrs.node_name", "Sales", "jrs.node_desc", "d")));
		assertNotNull(m.addResource("/Sales", new File(files, "sales.cat").getPath(), props()));
		assertNotNull(m.addResource("/Sales", new File(files, "sales.cls").getPath(), props(), null));
		assertNotNull(m.addResource("/Sales", "notes.txt", true,
				props("jrs.node_real_path", new File(files, "notes.txt").getPath()), null));
		m.addResource("/Sales", new File(files, "logo.png").getPath(), props());
	}

	@Test
	public void environment() throws Exception {
		assertEquals("application/pdf", rm.getMIMEType(".pdf"));
		assertEquals("jpeg", rm.getExtensions("image/jpeg")[0]);
		assertEquals("defaultRealm", rm.getRealm());
		// The realm directory, realm path and root all name one directory, and the schedule folder
		// under it exists once the server has started.
		String realmDir = ServerEnv.getRealmPath("defaultRealm");
		assertEquals(realmDir, rm.getRealmDir());
		assertEquals(realmDir, rm.getRealmPath());
		assertEquals(realmDir, rm.getRoot());
		assertEquals(home.getAbsolutePath() + File.separator, rm.getHomePath());
		assertEquals(ServerEnv.getTempPath(), rm.getTempDir());
		assertEquals(ServerEnv.getHistoryPath(), rm.getHistDir());
		assertEquals(realmDir + "schedule" + File.separator, rm.getSchedulePath());
		assertTrue(new File(rm.getSchedulePath()).isDirectory());
	}

	@Test
	public void browse() throws Exception {
		addSales(rm);
		rm.createFolder("/Sales", "Archive", "defaultRealm", props(), null);
		// The lowercase "/sales" finds the folder added as "Sales", so the lookup ignores case.
		assertTrue(rm.getPathInfo("admin", "/sales").isDir());
		// Listings come back in name order, and each getter filters by kind: folders only, folders
		// with catalogs, catalogs, reports, or nothing for the kinds never added.
		assertEquals("Archive,logo.png,notes.txt,sales.cat,sales.cls", names(rm.getSubnodes("admin", "/Sales")));
		assertEquals("Archive", names(rm.getSubpaths("admin", "/Sales")));
		assertEquals("Archive", names(rm.getFoldersInPath("admin", "/Sales")));
		assertEquals("Archive,sales.cat,sales.cls", names(rm.getSubpathsAndCatalogs("admin", "/Sales")));
		assertEquals("sales.cat", names(rm.getCatalogsInPath("admin", "/Sales")));
		assertEquals("", names(rm.getLCsInPath("admin", "/Sales")));
		assertEquals("sales.cls", names(rm.getReports("admin", "/Sales/sales.cls")));
		assertEquals("sales.cls", names(rm.getReportsInPath("admin", "/Sales")));
		assertEquals("", names(rm.getDashboardsInPath("admin", "/Sales")));
		assertEquals("", names(rm.getResultsInPath("admin", "/Sales")));
		// Looking up images for the catalog returns the one image in its folder.
		assertEquals("logo.png", names(rm.getImagesByCatalog("admin", "/Sales/sales.cat")));
		assertEquals("logo.png,notes.txt,sales.cat,sales.cls", names(rm.getFileSysFilesInPath("admin", "/Sales")));
		assertTrue(rm.isNodeExist("/Sales/notes.txt", null));
		assertFalse(rm.isNodeExist("/Sales/none.txt", null));
		// The catalog is stored under the realm directory as Sales/sales.cat and holds the copied
		// bytes.
		String real = rm.getRealPathOfNode("admin", "/Sales/sales.cat");
		assertEquals(new File(ServerEnv.getRealmPath("defaultRealm"), "Sales" + File.separator + "sales.cat").getPath(), real);
		assertEquals("content of sales.cat", new String(Files.readAllBytes(new File(real).toPath()), "UTF-8"));
		// refreshFolders writes a file that lists folders but not files.
		String xml = new String(Files.readAllBytes(new File(rm.refreshFolders("admin")).toPath()), "UTF-8");
		assertTrue(xml.contains("path=\"/Sales/Archive\"") && !xml.contains("sales.cat"));
		// The ".cat" filter gives a tree that includes catalogs and leaves reports out.
		InputStream in = rm.getResourceTreeInputStream("admin", ".cat");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		String tree = out.toString("UTF-8");
		assertTrue(tree.contains("path=\"/Sales/sales.cat\"") && !tree.contains("sales.cls"));
	}

	@Test
	public void changesSurviveARestart() throws Exception {
		addSales(rm);
		// The bulk source has a report at its top and a catalog one folder down, so the added
		// paths show whether subfolders are taken in.
		File bulk = tmp.newFolder("bulk");
		new File(bulk, "sub").mkdirs();
		Files.write(new File(bulk, "a.cls").toPath(), "a".getBytes());
		Files.write(new File(bulk, "sub/b.cat").toPath(), "b".getBytes());
		rm.addFolder("defaultRealm", "/", props("jrs.node_name", "Bulk"));
		// The added paths come back joined by ";" in the order shown.
		assertEquals("/Bulk/a.cls;/Bulk/sub/b.cat", rm.addResourcesToFolder("/Bulk", null, bulk.getPath(), false, true, props(), null));
		// Renaming /Sales to Revenue happens in the same call that sets the description and share
		// flag, so all later paths use /Revenue.
		rm.setNodeProperties("admin", "/Sales", props("jrs.node_name", "Revenue", "jrs.node_desc", "new", "jrs.node_share", "true"), null);
		JRRemoteResourceManager remote = (JRRemoteResourceManager) rm.getRptResourceManager();
		ResourceTreeManagerImpl tree = remote.getResourceTreeManager();
		// Version records are reached by the report's node id, taken from its path info.
		int reportId = ((PathInfoImpl) rm.getPathInfo("admin", "/Revenue/sales.cls")).getID();
		int versionId = ((VersionNodeRecord) tree.getVersions(reportId).elementAt(0)).getID();
		// The month is given as "2" and later read back as FEBRUARY, so the property month counts
		// from 1 while Calendar counts from 0.
		rm.setNodeProperties("admin", "/Revenue/sales.cls", versionId, props("jrs.need_expire", "true",
				"jrs.auto_delete_method", "1", "jrs.auto_delete_year", "2031", "jrs.auto_delete_month", "2", "jrs.auto_delete_date", "3"), null);
		// Removing the node also deletes its file under the realm's Sales directory.
		rm.removeNode("/Revenue/notes.txt", null);
		assertFalse(new File(ServerEnv.getRealmPath("defaultRealm"), "Sales" + File.separator + "notes.txt").exists());
		// After the restart every check reads state from a new server, so it confirms what was
		// stored: the description, share flag, remaining children, the nested bulk catalog and the
		// expiry date.
		server.stop();
		startServer();
		PathInfoImpl sales = (PathInfoImpl) rm.getPathInfo("admin", "/Revenue");
		assertEquals("new", sales.getDescription());
		assertTrue(sales.isShared());
		assertEquals("logo.png,sales.cat,sales.cls", names(rm.getSubnodes("admin", "/Revenue")));
		assertEquals("a.cls,sub", names(rm.getSubnodes("admin", "/Bulk")));
		assertEquals("b.cat", names(rm.getCatalogsInPath("admin", "/Bulk/sub")));
		tree = ((JRRemoteResourceManager) rm.getRptResourceManager()).getResourceTreeManager();
		VersionNodeRecord v = (VersionNodeRecord) tree.getVersions(reportId).elementAt(0);
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(v.getExpiredTime());
		assertEquals(2031, c.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
		assertEquals(3, c.get(Calendar.DATE));
		// Removing /Bulk also removes its nested catalog, while the report's single version is
		// left alone.
		rm.removeNode("/Bulk", null);
		assertFalse(rm.isNodeExist("/Bulk/sub/b.cat", null));
		assertTrue(tree.getVersions(reportId).size() == 1);
	}

	@Test
	public void expiryInDaysCountsFromNow() throws Exception {
		addSales(rm);
		JRRemoteResourceManager remote = (JRRemoteResourceManager) rm.getRptResourceManager();
		// v is read once, and the checks below expect setNodeProperties to update this same record
		// object.
		int id = ((PathInfoImpl) rm.getPathInfo("admin", "/Sales/sales.cat")).getID();
		VersionNodeRecord v = (VersionNodeRecord) remote.getResourceTreeManager().getVersions(id).elementAt(0);
		Hashtable p = props("jrs.need_expire", "true", "jrs.expire_days", "30");
		rm.setNodeProperties("admin", "/Sales/sales.cat", v.getID(), p, null);
		// Whole days are found by dividing the remaining milliseconds by one day; the milliseconds
		// spent between setting and checking can take the result from 30 down to 29.
		long days = (v.getExpiredTime() - System.currentTimeMillis()) / (24L * 3600 * 1000);
		assertTrue(days == 29 || days == 30);
		// Turning expiry off sets the expired time back to 0.
		rm.setNodeProperties("admin", "/Sales/sales.cat", v.getID(), props("jrs.need_expire", "false"), null);
		assertEquals(0, v.getExpiredTime());
	}

	@Test
	public void linkedCatalogsAndCustomFields() throws Exception {
		addSales(rm);
		rm.createFolder("/Sales", "Q1", "defaultRealm", props(), null);
		// No folder links a catalog yet, so Q1 inherits none and the catalog counts as unlinked.
		assertNull(rm.getInheritedLinkedCatalog("defaultRealm", "/Sales/Q1"));
		assertFalse(rm.isCatalogLinked("defaultRealm", "/Sales/sales.cat"));
		// /Sales links the catalog; Q1 turns off its own link but uses the inherited one, so its
		// inherited catalog is /Sales/sales.cat.
		rm.setNodeProperties("admin", "/Sales", props("jrs.enable.linked.catalog", "true", "jrs.linked.catalog", "/Sales/sales.cat"), null);
		rm.setNodeProperties("admin", "/Sales/Q1", props("jrs.enable.linked.catalog", "false", "jrs.is.use.inherited", "true"), null);
		assertEquals("/Sales/sales.cat", rm.getInheritedLinkedCatalog("defaultRealm", "/Sales/Q1"));
		// The path "/SALES" differs in case yet still finds the linked catalog.
		assertTrue(rm.isCatalogLinked("defaultRealm", "/SALES/sales.cat"));
		// The names keep the order given in the settings.
		assertEquals("[Owner, Region]", rm.getEnabledCustomFieldNames().toString());
	}

	@Test
	public void errorsAnswer() throws Exception {
		addSales(rm);
		// "sales" differs from the existing "Sales" only in case, and that is enough to count as
		// the same name.
		try {
			rm.addFolder("defaultRealm", "/", props("jrs.node_name", "sales"));
			fail("same name added twice");
		} catch (NodeExistsException expected) {
		}
		try {
			rm.getReportsInPath("admin", "/None");
			fail("unknown folder listed");
		} catch (UnknownResource expected) {
		}
		// The same props helper is used, but jrs.uid is overwritten so these calls act as bob.
		Hashtable bob = props("jrs.node_name", "Mine");
		bob.put("jrs.uid", "bob");
		try {
			rm.addFolder("defaultRealm", "/", bob);
			fail("bob wrote into the admin's root");
		} catch (NoPrivilegeException expected) {
		}
		try {
			rm.getFoldersInPath("bob", "/Sales");
			fail("bob read the admin's folder");
		} catch (NoPrivilegeException expected) {
		}
		// Bob's roles may be read on the admin's behalf even though bob is not an admin.
		assertFalse(rm.isAdminUser("bob"));
		assertEquals("[staff]", rm.getRolesByUser("admin", "bob").toString());
	}

	@Test
	public void usersAndPermissions() throws Exception {
		addSales(rm);
		// Carol belongs to group east, which holds no role, so she gains nothing from the staff
		// grant below.
		sec.createUser("carol", "pw", null);
		sec.createGroup("east", "");
		sec.addUserToGroup("carol", "east");
		// Only the admin gets the user listing; for bob it comes back empty.
		assertTrue(rm.getAllUsers("admin").containsAll(java.util.Arrays.asList("admin", "bob", "carol")));
		assertTrue(rm.getAllUsers("bob").isEmpty());
		assertTrue(rm.getAllRoles("admin").contains("staff"));
		assertEquals("[bob]", rm.getUsersByRole("admin", "staff").toString());
		assertEquals("[staff]", rm.getReferRoles("bob").toString());
		assertEquals("[east]", rm.getReferGroups("carol").toString());
		assertEquals("[carol]", rm.getReferUsers("carol").toString());
		assertTrue(rm.isAdminUser("admin"));
		assertFalse(rm.checkPermission("bob", "/Sales/sales.cat", JSPermissionImpl.READ));
		// Role staff gets "1" on /Sales at index 1 of the array; the catalog inside then lets bob
		// read but not write, and carol gets nothing.
		Hashtable roles = new Hashtable();
		roles.put("staff", "1");
		rm.setPermissions("admin", "/Sales", 0, new Hashtable[] { new Hashtable(), roles, new Hashtable() });
		assertTrue(rm.checkPermission("bob", "/Sales/sales.cat", JSPermissionImpl.READ));
		assertFalse(rm.checkPermission("bob", "/Sales/sales.cat", JSPermissionImpl.WRITE));
		assertFalse(rm.checkPermission("carol", "/Sales/sales.cat", JSPermissionImpl.READ));
		assertEquals("sales.cat", names(rm.getCatalogsInPath("bob", "/Sales")));
		// The catalog holds no entries of its own; staff's "1" reaches it only as an inherited
		// permission from its folder.
		assertEquals("1", rm.getInheritedPermissions("admin", "/Sales/sales.cat", 0)[1].get("staff"));
		assertTrue(rm.getPermissions("admin", "/Sales/sales.cat", 0)[1].isEmpty());
		try {
			rm.setPermissions("bob", "/Sales", 0, null);
			fail("bob changed the permissions of the admin's folder");
		} catch (NoPrivilegeException expected) {
		}
		// Setting null clears the folder's permissions, so bob loses read on the catalog inside
		// it.
		rm.setPermissions("admin", "/Sales", 0, null);
		assertFalse(rm.checkPermission("bob", "/Sales/sales.cat", JSPermissionImpl.READ));
	}

	@Test
	public void renameCarriesPermissions() throws Exception {
		addSales(rm);
		// Bob gets a user entry on the report and staff a role entry on the folder before the
		// folder is renamed.
		Hashtable users = new Hashtable();
		users.put("bob", "1");
		rm.setPermissions("admin", "/Sales/sales.cls", 0, new Hashtable[] { users, null, null });
		Hashtable roles = new Hashtable();
		roles.put("staff", "3");
		rm.setPermissions("admin", "/Sales", 0, new Hashtable[] { null, roles, null });
		// Renaming /Sales to Sales2024 must carry both entries to the new paths.
		rm.setNodeProperties("admin", "/Sales", props("jrs.node_name", "Sales2024"), null);
		// Each check runs twice, before and after a restart, so the moved permissions must also be
		// stored; the old paths must hold no entries either time.
		for (int i = 0; i < 2; i++) {
			assertEquals("{staff=3}", rm.getPermissions("admin", "/Sales2024", 0)[1].toString());
			assertEquals("{bob=1}", rm.getPermissions("admin", "/Sales2024/sales.cls", 0)[0].toString());
			assertTrue(rm.checkPermission("bob", "/Sales2024/sales.cls", JSPermissionImpl.READ));
			assertTrue(rm.checkPermission("bob", "/Sales2024", JSPermissionImpl.WRITE));
			assertTrue(sec.getPermissions("/Sales", 1)[1].isEmpty() && sec.getPermissions("/Sales/sales.cls", 2)[0].isEmpty());
			server.stop();
			startServer();
			// The restart replaces the security service, so sec is fetched again for the second
			// pass.
			sec = (SecurityServiceImpl) UserDataToolkit.getSecurityService();
		}
	}

	@Test
	public void userFolderChildrenKeepTheirCase() throws Exception {
		// Children of the USERFOLDERPATH folder keep their case: Ann can be added once, fails as a
		// duplicate a second time, and can be removed by the same path.
		rm.addFolder("defaultRealm", "/", props("jrs.node_name", "USERFOLDERPATH"));
		rm.addFolder("defaultRealm", "/USERFOLDERPATH", props("jrs.node_name", "Ann"));
		try {
			rm.addFolder("defaultRealm", "/USERFOLDERPATH", props("jrs.node_name", "Ann"));
			fail("same name added twice");
		} catch (NodeExistsException expected) {
		}
		rm.removeNode("/USERFOLDERPATH/Ann", null);
		assertFalse(rm.isNodeExist("/USERFOLDERPATH/Ann", null));
	}

	@Test
	public void sameCallsOverRmi() throws Exception {
		// The stub is looked up on the local host at this test's port, and wrapping it in a
		// JRResourceManager makes every call go over RMI.
		RemoteResourceManager stub = (RemoteResourceManager) RemoteObjectFactory.getRemoteObject("127.0.0.1", port,
				"RemoteResourceManager");
		// With setAdmin(false), isAdminUser still answers true for admin, so that answer comes
		// from the server over RMI.
		JRResourceManager remote = new JRResourceManager(ServerEnv.getTempPath(), ServerEnv.getHistoryPath(), stub);
		remote.setAdmin(false);
		assertEquals("defaultRealm", remote.getRealm());
		assertTrue(remote.isAdminUser("admin"));
		addSales(remote);
		assertEquals("logo.png,notes.txt,sales.cat,sales.cls", names(remote.getSubnodes("admin", "/Sales")));
		assertTrue(remote.getPathInfo("admin", "/Sales/sales.cat").isCatalog());
		remote.removeNode("/Sales/sales.cls", null);
		// Removing the report through the remote manager shows up at once in the local manager.
		assertEquals("sales.cat", names(rm.getSubpathsAndCatalogs("admin", "/Sales")));
		server.stop();
		// with the server gone the calls answer null, -1 or false
		assertNull(remote.getSubnodes("admin", "/Sales"));
		assertNull(remote.getFileSysFilesInPath("admin", "/Sales"));
		assertFalse(remote.isNodeExist("/Sales", null));
		assertEquals(-1, remote.getLatestVersionNumber("defaultRealm"));
		// Restarting leaves a running server for stop() in the @After method to stop.
		startServer();
	}

	@Test
	public void pathsAndNodeTypes() {
		// parsePath skips empty segments, so "/" and "" give no names and "//A/b.cat/" gives A and
		// b.cat.
		assertEquals(0, ResourceTreeManagerImpl.parsePath("/").length);
		assertEquals(0, ResourceTreeManagerImpl.parsePath("").length);
		assertEquals("[A, b.cat]", java.util.Arrays.toString(ResourceTreeManagerImpl.parsePath("//A/b.cat/")));
		// With node type 2 the name decides the kind, and ".CAT" still counts as a catalog in any
		// case; ".rpt" is a report that is self-contained; type 1 is a directory whatever the
		// name.
		PathInfoImpl pi = new PathInfoImpl();
		pi.setNodeType((byte) 2);
		pi.setName("X.CAT");
		assertTrue(pi.isCatalog() && !pi.isReport() && !pi.isDir());
		pi.setName("x.rpt");
		assertTrue(pi.isReport() && pi.isSelfContainReport());
		pi.setNodeType((byte) 1);
		assertTrue(pi.isDir() && !pi.isReport());
		// A folder equals neither null nor a string, and two folders built from empty records have
		// the same hash code.
		FolderImpl f = new FolderImpl(new FolderRecord());
		assertFalse(f.equals(null) || f.equals("/"));
		assertEquals(f.hashCode(), new FolderImpl(new FolderRecord()).hashCode());
	}
}
