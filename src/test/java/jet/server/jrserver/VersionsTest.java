/*
 * Tests versioned reports, catalogs and results through a started server's JRResourceManager and
 * JRVersionService, and through a second JRResourceManager acting as a node that reaches the
 * server over RMI. start builds a server on a free port with admin credentials, writes sales.cat
 * and sales.cls into a folder outside the home, and adds a root folder named Sales. addResources
 * then adds the catalog once and the report twice, and publish adds result versions from a pdf and
 * html pair. Most tests call addResources first, because the version numbers they check depend on
 * that order.
 */
package jet.server.jrserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.ServerEnv;
import jet.server.api.CatalogVersionRecord;
import jet.server.api.RemoteFileService;
import jet.server.api.ReportVersionRecord;
import jet.server.api.ResultVersionRecord;
import jet.server.api.VersionRecord;
import jet.server.api.rmi.RemoteReportServerToolkit;
import jet.server.intf.jrs.RemoteResourceManager;
import jet.server.jrc.JRVersionService;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.schedule.JRResultFiles;

/**
 * Versions, results and their files through the resource manager and version service of a
 * started server, and on a node that reaches the server over RMI.
 */
public class VersionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File files;
	private JRRptServer server;
	private JRResourceManager rm;
	private JRVersionService vs;

	@Before
	public void start() throws Exception {
		File home = tmp.newFolder("home");
		JRRptServerTest.useFreePort(home);
		try (FileWriter w = new FileWriter(new File(home, "bin/server.properties"), true)) {
			w.write("admin.user=admin\nadmin.password=pw\n");
		}
		// The source files live outside the server home; later checks show that the server keeps
		// its own copy of each version.
		files = tmp.newFolder("files");
		write(new File(files, "sales.cat"), "catalog 1");
		write(new File(files, "sales.cls"), "report 1");
		server = new JRRptServer(home.getPath());
		server.start();
		rm = (JRResourceManager) server.getResourceManager();
		vs = server.getVersionService();
		// jrs.node_name supplies the new folder's name, which is why every later path starts with
		// /Sales.
		rm.addFolder("defaultRealm", "/", props("jrs.node_name", "Sales"));
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	private static Hashtable props(String... kv) {
		// Every table carries jrs.uid=admin as the acting user; the pairs are added after it, and
		// a null value would make Hashtable throw.
		Hashtable p = new Hashtable();
		p.put("jrs.uid", "admin");
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return p;
	}

	/** A report with two versions and a catalog with one. */
	private void addResources() throws Exception {
		VersionRecord c = rm.addResource("/Sales", new File(files, "sales.cat").getPath(), props());
		assertTrue(c instanceof CatalogVersionRecord);
		assertEquals(1, c.getVersionNumber());
		assertEquals("catalog 1", read(c.getRealPath()));
		assertTrue(rm.addResource("/Sales", new File(files, "sales.cls").getPath(), props()) instanceof ReportVersionRecord);
		// Overwriting the source and adding it again creates version 2, while version 1 still
		// reads "report 1" from its own copy.
		write(new File(files, "sales.cls"), "report 2");
		VersionRecord r2 = rm.addResource("/Sales", new File(files, "sales.cls").getPath(), props());
		assertEquals(2, r2.getVersionNumber());
	}

	/** Publishes r.pdf and r.html of a temp folder as the next result of the report. */
	private void publish(String text) throws Exception {
		File temp = tmp.newFolder();
		write(new File(temp, "r.pdf"), text);
		write(new File(temp, "r.html"), "<p>" + text);
		Properties sys = new Properties();
		sys.setProperty("jrs.catalog", "/Sales/sales.cat");
		// The pdf path names the main result and the temp folder holds its sibling r.html; sys
		// records which catalog the result belongs to.
		rm.publishResultToVersion("/Sales/sales.cls", new File(temp, "r.pdf").getPath(), "Monthly", "c", "admin", sys,
				null, temp.getPath());
	}

	@Test
	public void versions() throws Exception {
		addResources();
		Vector reports = rm.getReportVersions("admin", "/Sales/sales.cls");
		// Versions come back oldest first, so element 0 is version 1.
		assertEquals(2, reports.size());
		ReportVersionRecord v1 = (ReportVersionRecord) reports.elementAt(0);
		assertEquals(1, v1.getVersionNumber());
		assertEquals("/Sales/sales.cls", v1.getResourcePath());
		assertEquals("report 1", read(v1.getRealPath()));
		assertEquals(1, rm.getCatalogVersions("admin", "/Sales/sales.cat").size());
		assertEquals(0, rm.getLCVersions("admin", "/Sales/sales.cls").size());
		assertEquals(2, rm.getLatestVersionNumber("defaultRealm", "/Sales/sales.cls"));
		assertEquals(2, rm.getLatestVersionNumber("defaultRealm"));
		// Version IDs are numeric strings, parsed here for the lookups by id.
		int id = Integer.parseInt(v1.getVersionID());
		assertEquals("report 1", read(rm.getReportVersion("admin", "/Sales/sales.cls", id).getRealPath()));
		assertEquals(v1.getVersionID(), rm.getVersion("admin", "/Sales/sales.cls", id).getVersionID());
		int cid = Integer.parseInt(((VersionRecord) rm.getCatalogVersions("admin", "/Sales/sales.cat").elementAt(0)).getVersionID());
		assertNotNull(rm.getCatalogVersion("admin", "/Sales/sales.cat", cid));
		// Without a version number the latest copy ("report 2") is returned; passing 1 gives the
		// first.
		assertEquals("report 2", read(rm.getRealPath("admin", "/Sales/sales.cls")));
		assertEquals("report 1", read(rm.getRealPath("admin", "/Sales/sales.cls", 1)));
		// Removing a version drops its record and deletes its file.
		rm.removeVersion("admin", v1.getVersionID());
		assertEquals(1, rm.getReportVersions("admin", "/Sales/sales.cls").size());
		assertFalse(new File(v1.getRealPath()).exists());
	}

	@Test
	public void resultsAndLimit() throws Exception {
		addResources();
		publish("one");
		Vector results = rm.getResultVersions("admin", "/Sales/sales.cls");
		assertEquals(1, results.size());
		ResultVersionRecord r = (ResultVersionRecord) results.elementAt(0);
		assertEquals("Monthly", r.getVersionName());
		assertEquals("/Sales/sales.cat", r.getCatalogFile());
		assertEquals("/Sales/sales.cls", r.getReportFile());
		JRResultFiles rf = (JRResultFiles) r.getAllResultFiles();
		assertTrue(rf.hasPdfFile() && rf.hasHtmlFile());
		// The stored pdf name carries the version name and number, here Monthly_1.pdf.
		assertTrue(rf.getPdfFileName().endsWith("Monthly_1.pdf"));
		assertEquals("one", read(rm.getHistFile(rf.getPdfFileName())));
		assertEquals(r.getVersionID(), rm.getResultVersionByNodeID(r.getVersionID()).getVersionID());
		assertEquals(0, rm.getResultDocVersions("admin", "/Sales/sales.cls").size());

		// a result whose files are already in history
		Hashtable p = props("jrs.result", rf.getSharedPrefix() + ".pdf", "jrs.node_name", "again");
		VersionRecord added = rm.addResultInReport("admin", "/Sales/sales.cls", p);
		assertEquals(2, added.getVersionNumber());
		// Counts the report's results through the version service, keyed by the report's node id
		// in the resource tree.
		assertEquals(2, vs.getResultByReport(server.getDataService() == null ? -1
				: ((jet.server.jrc.JRRemoteResourceManager) rm.getRptResourceManager()).getResourceTreeManager()
						.findNode("/Sales/sales.cls").getID()).size());

		// With the limit at 2, publishing a third result drops the oldest: versions 2 and 3
		// remain, in that order.
		rm.setResultMaxVersionAmount("admin", "/Sales/sales.cls", 2);
		assertEquals(2, rm.getResultMaxVersionAmount("admin", "/Sales/sales.cls"));
		publish("three");
		results = rm.getResultVersions("admin", "/Sales/sales.cls");
		assertEquals(2, results.size());
		assertEquals(2, ((VersionRecord) results.elementAt(0)).getVersionNumber());
		assertEquals(3, ((VersionRecord) results.elementAt(1)).getVersionNumber());

		// viewed, expiry and the removal of expired results
		ResultVersionRecord last = (ResultVersionRecord) results.elementAt(1);
		int lastId = Integer.parseInt(last.getVersionID());
		rm.setResultVersionViewed("admin", "/Sales/sales.cls", lastId, null, JRResultFiles.PDF_FORMAT);
		// Sets an expiry date in 2000; Date.getYear counts from 1900, so it reads back as 100.
		Hashtable e = props("jrs.need_expire", "true", "jrs.auto_delete_method", "1", "jrs.auto_delete_year", "2000",
				"jrs.auto_delete_month", "1", "jrs.auto_delete_date", "2");
		rm.setResultVersionProperties("admin", "/Sales/sales.cls", lastId, e);
		Date expiry = rm.getResultVersion("admin", "/Sales/sales.cls", lastId).getExpirationTime();
		assertEquals(100, expiry.getYear());
		// The expiry date has already passed, so the sweep removes the last result and deletes its
		// pdf from the history folder.
		vs.expireDynamicResultDelete();
		assertEquals(1, rm.getResultVersions("admin", "/Sales/sales.cls").size());
		assertFalse(new File(rm.getHistDir(), ((JRResultFiles) last.getAllResultFiles()).getPdfFileName()).exists());
	}

	@Test
	public void archivePaths() throws Exception {
		addResources();
		String archive = rm.getArchivePath("/Sales/sales.cls");
		assertTrue(new File(archive).isDirectory());
		// The archive path, taken relative to the history folder, is realm/Sales/sales_cls, with
		// the file name's dot turned into an underscore.
		assertEquals("defaultRealm" + File.separator + "Sales" + File.separator + "sales_cls",
				rm.getFileWithoutHistDir(archive));
		String hist = rm.getRemoteHistDir();
		// The history folder and the trailing _12.pdf are stripped from the real path, so
		// a/Sales_x_12.pdf becomes a/Sales_x.
		assertEquals("a" + File.separator + "Sales_x",
				rm.getArchiveRstByRealPath(hist + "a" + File.separator + "Sales_x_12.pdf", "Sales"));
		assertTrue(rm.deleteArchivePath("/Sales/sales.cls"));
		assertFalse(new File(archive).exists());
	}

	@Test
	public void nodeResolvesAndCopiesOverRmi() throws Exception {
		addResources();
		publish("one");
		RemoteResourceManager stub = (RemoteResourceManager) RemoteObjectFactory.getRemoteObject(
				ServerEnv.getLocalRMIHost(), ServerEnv.getRMIPort(), "RemoteResourceManager");
		RemoteFileService fs = RemoteReportServerToolkit.getRemoteFileService(ServerEnv.getLocalRMIHost(),
				ServerEnv.getRMIPort());
		File nodeHist = tmp.newFolder("nodehist");
		// The node gets its own temp folder, a history folder ending in a separator, and the
		// server's resource manager stub.
		JRResourceManager node = new JRResourceManager(tmp.newFolder("nodetemp").getPath(),
				nodeHist.getPath() + File.separator, stub);
		// With admin off and the server's file service set, the node resolves paths into copies
		// under its own history folder, as the next asserts show.
		node.setAdmin(false);
		node.setAdminRemotefs(fs);

		String report = node.getRealPath("admin", "/Sales/sales.cls");
		assertTrue(report.startsWith(nodeHist.getPath()));
		assertEquals("report 2", read(report));
		assertEquals("report 1", read(node.getRptRealPath("admin", "/Sales/sales.cls", 1)));
		String cat = node.getRptRealPath("admin", "/Sales/sales.cat");
		assertEquals("catalog 1", read(cat));
		// a catalog brings the files of its folder along
		String catReal = node.getRealPath("admin", "/Sales/sales.cat");
		// The sibling sales_2.cls is the report's version-2 copy, named after the report and its
		// version number.
		assertTrue(new File(new File(catReal).getParentFile(), "sales_2.cls").isFile());
		String remote = stub.getRealPath("admin", "/Sales/sales.cls");
		// The node maps the server's path to its local copy and back, and the server's own manager
		// returns the same remote path.
		assertEquals(report, node.getLocalPath(remote));
		assertEquals(report, node.checkRealPath(remote));
		assertEquals(remote, node.getRemoteHistFile(report));
		assertEquals(remote, rm.getRealPath("admin", "/Sales/sales.cls"));
		// The URL for a file the catalog refers to names, in jrs.file, that file's path beside the
		// catalog's local copy.
		assertTrue(node.getURLForCatalogReferedFile("admin", catReal, "logo.png", 1).contains(
				"jrs.file=" + new File(new File(catReal).getParentFile(), "logo.png").getPath()));
		// Version 1 was copied to the node earlier, so swapping sales_2 for sales_1 in the path
		// reaches that copy.
		assertEquals("report 1", read(node.getRptRealPath("admin", "/Sales/sales.cls", "/Sales/sales.cls")
				.replace("sales_2", "sales_1")));
		ResultVersionRecord r = (ResultVersionRecord) node.getResultVersions("admin", "/Sales/sales.cls").elementAt(0);
		String pdf = ((JRResultFiles) r.getAllResultFiles()).getPdfFileName();
		assertEquals("one", read(node.getHistFile(pdf)));
		String archive = node.getArchivePath("/Sales/sales.cls");
		// The node's archive folder is created under its canonical history folder.
		assertTrue(archive.startsWith(nodeHist.getCanonicalPath()) && new File(archive).isDirectory());
	}
}
