package jet.server.jrserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import jet.server.ServerEnv;
import jet.server.api.UserPreferenceManager;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.intf.jrs.RemoteParameterRecorder;
import jet.server.intf.resource.AdhocResourceManager;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrc.security.cache.SecurityServiceImpl;
import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.util.XMLUtil;

/**
 * The users' preferences, parameter history and upload areas on a started server with users amy
 * and bob.
 */
public class UserDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private int port;
	private JRRptServer server;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		port = JRRptServerTest.useFreePort(home);
		// Append mode keeps the rmi.port line that useFreePort already wrote.
		try (FileWriter w = new FileWriter(new File(home, "bin/server.properties"), true)) {
			w.write("admin.user=admin\nadmin.password=pw\n");
		}
		server = new JRRptServer(home.getPath());
		server.start();
		// createUser is called on the implementation class, so the service is cast to it; both
		// users get the password pw.
		SecurityServiceImpl sec = (SecurityServiceImpl) UserDataToolkit.getSecurityService();
		sec.createUser("amy", "pw", null);
		sec.createUser("bob", "pw", null);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The old server is stopped first because a new one on the same home binds the same port.
	 * Reassigning the field lets the After method stop the newest instance.
	 */
	private void restart() throws Exception {
		server.stop();
		server = new JRRptServer(home.getPath());
		server.start();
	}

	/**
	 * Arguments are key, value pairs, so props("a", "1", "b", "2") gives {a=1, b=2}; an odd count
	 * runs past the array end.
	 */
	private static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		return p;
	}

	@Test
	public void preferencesFallBackAndSurviveARestart() throws Exception {
		UserPreferenceManager pm = server.getUserPreferenceManager();
		// Before anything is saved, amy gets the built-in default of 1.
		assertEquals("1", pm.get("amy", "page_style"));
		pm.saveDefaultUserPreference(props("page_style", "2"));
		pm.saveUserPreference("amy", props("page_style", "3", "my.key", "x"));
		pm.set("amy", "jrs.zip_result", "true");
		// Layering in effect: amy reads her own 3, while bob has no own value and falls back to
		// the saved default 2.
		assertEquals("3", pm.get("amy", "page_style"));
		assertEquals("2", pm.get("bob", "page_style"));
		assertEquals("2", pm.getDefaultUserPreference().getProperty("page_style"));
		// parameters_display_size is never saved here, so 100 is a built-in default still reaching
		// a user's properties.
		assertEquals("100", pm.getUserPreference("bob").getProperty("parameters_display_size"));
		assertEquals("x", pm.get("amy", "my.key"));
		// the prefix reads the user's values over the defaults
		assertEquals("true", pm.getUserPreference("amy", "jrs.").getProperty("jrs.zip_result"));

		UserPreferenceManager dm = server.getDHTMLPreferenceManager();
		assertEquals("true", dm.get("amy", "popup_dhtml_window"));
		// The DHTML manager stores only keys it knows: bogus reads back as null, and the saved
		// file holds popup_dhtml_window alone.
		dm.saveUserPreference("amy", props("popup_dhtml_window", "false", "bogus", "1"));
		assertEquals("false", dm.get("amy", "popup_dhtml_window"));
		assertNull(dm.get("amy", "bogus"));
		File dhtmlFile = new File(home, "realms/defaultRealm/amy/dhtmlPreference.properties");
		Properties saved = new Properties();
		try (InputStream in = new java.io.FileInputStream(dhtmlFile)) {
			saved.load(in);
		}
		// Properties.equals compares all entries, so the file must contain exactly one key.
		assertEquals(props("popup_dhtml_window", "false"), saved);

		// a login loads the user's preferences, a logout drops those of the users logged out
		ClusterMap map = MapFactory.getMapForRealm("defaultRealm", MapAttr.USER_PREFERENCE_MANAGER);
		// With an empty enumeration, amy's entry leaves the realm's preference map while the realm
		// default entry, preference, stays.
		pm.unloadInvlaidUserPreferences(new Vector().elements());
		assertFalse(map.containsKey("preference_amy"));
		assertTrue(map.containsKey("preference"));
		JRResourceManager rm = (JRResourceManager) server.getResourceManager();
		// Loading amy's resource aliases also puts her preferences back into the map, and removing
		// them takes the entry out again.
		rm.loadUserResAliasToMem("amy");
		assertTrue(map.containsKey("preference_amy"));
		rm.rmUserResAliasFromMem("amy");
		assertFalse(map.containsKey("preference_amy"));

		// After the restart every value must come from the files, since the old server's memory is
		// gone.
		restart();
		pm = server.getUserPreferenceManager();
		assertEquals("3", pm.get("amy", "page_style"));
		assertEquals("2", pm.get("bob", "page_style"));
		assertEquals("false", server.getDHTMLPreferenceManager().get("amy", "popup_dhtml_window"));
		// Resetting amy to the defaults reports true, makes her page_style fall back to 2 and
		// deletes her own preference file.
		assertTrue(pm.useDefaultUserPreference("amy"));
		assertEquals("2", pm.get("amy", "page_style"));
		assertFalse(new File(home, "realms/defaultRealm/amy/preference.properties").exists());
	}

	/** A document of one report with the parameters name, value, name, value ... */
	private static Document params(String report, String... nv) throws Exception {
		// The result has the shape params/entry[report]/name=value, with each parameter name used
		// as an element tag, so names must be valid XML names.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("params");
		doc.appendChild(root);
		Element r = doc.createElement("entry");
		r.setAttribute("report", report);
		root.appendChild(r);
		for (int i = 0; i < nv.length; i += 2) {
			Element p = doc.createElement(nv[i]);
			p.setTextContent(nv[i + 1]);
			r.appendChild(p);
		}
		return doc;
	}

	/** The parameters of the report in the record, as name=value, in order. */
	private static String values(Document doc, String report) {
		// The entry is found by its report attribute, and its children are joined in document
		// order, so p1=a, p2=b gives "p1=a,p2=b".
		Element r = XMLUtil.getElementByAttr(doc.getDocumentElement(), "report", report);
		StringBuffer b = new StringBuffer();
		Element[] ps = XMLUtil.getChildElements(r);
		for (int i = 0; i < ps.length; i++) {
			b.append(i > 0 ? "," : "").append(ps[i].getTagName()).append('=').append(ps[i].getTextContent());
		}
		return b.toString();
	}

	@Test
	public void parameterHistoryFromTheServerAndOverRMI() throws Exception {
		RemoteParameterRecorder local = server.getParameterRecorder();
		RemoteParameterRecorder remote = (RemoteParameterRecorder) LocateRegistry.getRegistry("127.0.0.1", port)
				.lookup(RemoteParameterRecorder.NAME);
		assertNull(remote.getUserParameterRecords("amy"));
		// The local recorder and the RMI stub write to the same per-user record, so an append
		// through either one is visible through both.
		local.appendUsedParameter("amy", params("/Sales/a.cls", "p1", "a", "p2", "b"));
		remote.appendUsedParameter("amy", params("/Sales/b.cls", "q", "1"));
		Document m = params("/Sales/a.cls", "p1", "c");
		m.getDocumentElement().appendChild(m.createElement("noreport")); // no report attribute: passed over
		// Modifying p1 to c turns the record "p1=a,p2=b" into "p2=b,p1=c": the changed parameter
		// ends up after the unchanged one.
		remote.modifyUsedParameter("amy", m);
		// bob's record is kept apart, so amy still has exactly two entries, one for a.cls and one
		// for b.cls.
		local.appendUsedParameter("bob", params("/Sales/a.cls", "p1", "z"));
		assertEquals("p2=b,p1=c", values(remote.getUserParameterRecords("amy"), "/Sales/a.cls"));
		assertEquals("q=1", values(local.getUserParameterRecords("amy"), "/Sales/b.cls"));
		assertEquals(2, XMLUtil.getChildElements(local.getUserParameterRecords("amy").getDocumentElement()).length);

		// the file holds the same record, read back without the server's cache
		File file = new File(home, "realms/defaultRealm/amy/history-parameter.xml");
		assertEquals("p2=b,p1=c", values(XMLUtil.loadDocument(file.getPath()), "/Sales/a.cls"));

		// Parameters named with empty values select what to remove; once p1 and p2 are both gone,
		// the whole a.cls entry disappears.
		remote.removeUsedParameter("amy", params("/Sales/a.cls", "p1", "", "p2", ""));
		Document doc = remote.getUserParameterRecords("amy");
		assertNull(XMLUtil.getElementByAttr(doc.getDocumentElement(), "report", "/Sales/a.cls"));
		// Deleting a report's records acts across users, so bob's a.cls entry goes as well.
		remote.deleteRptParameterRecords("/Sales/a.cls");
		assertNull(XMLUtil.getElementByAttr(local.getUserParameterRecords("bob").getDocumentElement(), "report",
				"/Sales/a.cls"));
		remote.removeUsedParameter("amy", params("/Sales/b.cls", "q", ""));
		// When amy's last entry is removed, her records read back as null and the history file is
		// deleted.
		assertNull(remote.getUserParameterRecords("amy"));
		assertFalse(file.exists());
	}

	@Test
	public void parameterHistoryLimitKeepsTheFirstEntries() throws Exception {
		RemoteParameterRecorder remote = (RemoteParameterRecorder) LocateRegistry.getRegistry("127.0.0.1", port)
				.lookup(RemoteParameterRecorder.NAME);
		// carl was never created; the recorder accepts the name anyway.
		remote.appendUsedParameter("carl", params("/sales.cls", "region", "North"));
		remote.appendUsedParameter("carl", params("/sales.cls", "region", "South"));
		remote.appendUsedParameter("carl", params("/b.cls", "a", "1", "b", "2", "a", "3", "c", "4"));
		// The trims keep the earliest parameters. A limit of 2 leaves /b.cls with a=1,b=2 out of
		// a=1,b=2,a=3,c=4, and a limit of 1 leaves /sales.cls with region=North from the first
		// append.
		remote.decreaseUserParameterRecordSize("carl", 2);
		assertEquals("a=1,b=2", values(remote.getUserParameterRecords("carl"), "/b.cls"));
		remote.decreaseUserParameterRecordSize("carl", 1);
		assertEquals("region=North", values(remote.getUserParameterRecords("carl"), "/sales.cls"));
	}

	private static String read(InputStream in) throws Exception {
		try {
			// Decodes the whole stream as UTF-8; the finally block closes the stream even if the
			// read fails.
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	@Test
	public void adhocUploads() throws Exception {
		AdhocResourceManager am = server.getAdhocResourceManager();
		Storage storage = StorageEnv.getStorage();
		// An empty folder name means the root of the user's upload area, which lies at
		// /realm/defaultRealm/<user>/upload in storage.
		am.saveFile("amy", "data", "a.csv", new ByteArrayInputStream("1,2".getBytes("UTF-8")));
		am.saveFile("amy", "", "b.csv", new ByteArrayInputStream("3".getBytes("UTF-8")));
		am.saveFile("bob", "", "c.csv", new ByteArrayInputStream("4".getBytes("UTF-8")));
		assertTrue(storage.exists("/realm/defaultRealm/amy/upload/data/a.csv"));
		// Listings are per folder and split files from folders: the root lists b.csv among files
		// and data among folders.
		assertArrayEquals(new String[] { "a.csv" }, am.listFiles("amy", "data"));
		assertArrayEquals(new String[] { "b.csv" }, am.listFiles("amy", ""));
		assertArrayEquals(new String[] { "data" }, am.listFolders("amy", ""));
		assertEquals("1,2", read(am.readFile("amy", "data", "a.csv")));

		// The destination is inside the history path, so the copied file can be read back through
		// the HISTORY storage root as adhoc/a.csv.
		String dest = new File(ServerEnv.getHistoryPath(), "adhoc").getCanonicalPath();
		am.copyTo("amy", "data", "a.csv", dest);
		assertEquals("1,2", read(storage.get(Storage.StorageRoot.HISTORY, "adhoc/a.csv").toURI().toURL().openStream()));

		am.delete("amy", "data", "a.csv");
		assertEquals(0, am.listFiles("amy", "data").length);
		try {
			// ../bob would step from amy's upload area into bob's, and is rejected with an
			// IllegalArgumentException.
			am.readFile("amy", "../bob", "c.csv");
			fail("a path out of the upload area");
		} catch (IllegalArgumentException e) {
			// expected
		}
		// removeUpload takes the realm and the user, and clears only that user's area; amy's b.csv
		// is still listed afterwards.
		am.removeUpload("defaultRealm", "bob");
		assertEquals(0, am.listFiles("bob", "").length);
		assertFalse(storage.exists("/realm/defaultRealm/bob/upload/c.csv"));
		assertArrayEquals(new String[] { "b.csv" }, am.listFiles("amy", ""));
	}

	@Test
	public void parameterHistoryKeepsEveryConcurrentAppend() throws Exception {
		final RemoteParameterRecorder rec = server.getParameterRecorder();
		// run() cannot throw a checked exception, so any failure is stored in this array and
		// checked after the joins.
		final Exception[] err = new Exception[1];
		// Every thread waits on the latch until countDown, so the four append loops start together
		// and overlap.
		final java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
		Thread[] ts = new Thread[4];
		for (int t = 0; t < ts.length; t++) {
			final int n = t;
			ts[t] = new Thread() {
				public void run() {
					try {
						go.await();
						// Each thread writes 25 reports with distinct names, so 4 × 25 = 100
						// entries are expected, with none merging into another.
						for (int i = 0; i < 25; i++)
							rec.appendUsedParameter("amy", params("/r" + n + "_" + i + ".cls", "p", "v"));
					} catch (Exception e) {
						err[0] = e;
					}
				}
			};
			ts[t].start();
		}
		go.countDown();
		for (int t = 0; t < ts.length; t++)
			ts[t].join();
		assertNull(err[0]);
		assertEquals(100, XMLUtil.getChildElements(rec.getUserParameterRecords("amy").getDocumentElement()).length);
		File file = new File(home, "realms/defaultRealm/amy/history-parameter.xml");
		// The file must also hold 100 entries, which shows that no concurrent write overwrote
		// another.
		assertEquals(100, XMLUtil.getChildElements(XMLUtil.loadDocument(file.getPath()).getDocumentElement()).length);
	}

	@Test
	public void anUploadAreaWithoutItsFileServiceIsNotBuilt() throws Exception {
		// Once stopped, the file service can no longer be looked up over RMI, so the constructor
		// must throw. The After method then calls stop a second time.
		server.stop(); // its registry answers no more
		try {
			new jet.server.jrc.resource.AdhocResourceManagerImpl(server);
			fail("built without a file service");
		} catch (Exception e) {
			// expected
		}
	}

	@Test
	public void preferencePrefixReadsDefaultsAndAFailedReadIsNotKept() throws Exception {
		UserPreferenceManager pm = server.getUserPreferenceManager();
		pm.saveDefaultUserPreference(props("page_style", "2"));
		// The prefix pa selects page_style and parameters_display_size from the defaults (bob has
		// no values of his own) and leaves out reports_name.
		Properties p = pm.getUserPreference("bob", "pa");
		assertEquals("2", p.getProperty("page_style"));
		assertEquals("100", p.getProperty("parameters_display_size"));
		assertNull(p.getProperty("reports_name"));

		// a failed read (a folder in the file's place) is not kept: a later save merges onto the file
		File f = new File(home, "realms/defaultRealm/amy/preference.properties");
		// A folder in the file's place makes reading amy's preferences fail, so my.key reads as
		// null.
		f.mkdirs();
		assertNull(pm.get("amy", "my.key"));
		f.delete();
		try (FileWriter w = new FileWriter(f)) {
			w.write("my.key=x\n");
		}
		// set reads the now-real file again instead of reusing the failed result, so my.key=x
		// survives next to the new page_style.
		pm.set("amy", "page_style", "3");
		assertEquals("x", pm.get("amy", "my.key"));
		assertEquals("3", pm.get("amy", "page_style"));
	}
}
