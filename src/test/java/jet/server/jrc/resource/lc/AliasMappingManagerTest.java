/*
 * Checks how alias mappings are parsed from JSON into lists of field paths, and that only admins
 * may save or remove them, with the results surviving a restart. In the JSON, a "container" object
 * maps each key to an array of items naming catalog, dataSource, query and fieldDetails. Each item
 * becomes one path: the values joined with "/". Each test starts a server in a new temporary home
 * with admin credentials and creates user bob.
 */
package jet.server.jrc.resource.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.api.RptServerException;
import jet.server.api.lc.AliasMappingManager;
import jet.server.api.lc.FieldInfo;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrc.security.cache.SecurityServiceImpl;
import jet.server.jrserver.JRRptServer;
import jet.server.jrserver.JRRptServerTest;
import jet.server.util.MD5;

/**
 * Alias mappings on a started server with admin and user bob.
 */
public class AliasMappingManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Region holds two field items and a bare 5, and Empty holds a string; the parse keeps two
	 * paths for Region and an empty list for Empty.
	 */
	private static final String JSON = "{\"container\":{"
			+ "\"Region\":[{\"catalog\":\"/Sales/sales.cat\",\"dataSource\":\"Data\",\"query\":\"Orders\",\"fieldDetails\":[\"Orders\",\"Region\"]},"
			+ "{\"catalog\":\"/Sales/sales.cat\",\"dataSource\":\"Data\",\"query\":\"Customers\",\"fieldDetails\":[\"Customers\",\"Addr\",\"Region\"]}, 5],"
			+ "\"Empty\":\"none\"}}";

	private File home;
	private JRRptServer server;
	private AliasMappingManager mm;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		JRRptServerTest.useFreePort(home);
		try (FileWriter w = new FileWriter(new File(home, "bin/server.properties"), true)) {
			w.write("admin.user=admin\nadmin.password=pw\n");
		}
		startServer();
		((SecurityServiceImpl) UserDataToolkit.getSecurityService()).createUser("bob", "pw", null);
	}

	private void startServer() throws Exception {
		server = new JRRptServer(home.getPath());
		server.start();
		mm = server.getAliasMappingManager();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void parseFromJson() throws Exception {
		// The full path joins catalog, data source, query and the details with "/"; the last
		// detail is the field name, and the signature is the 32-character MD5 digest of the full
		// path.
		FieldInfo f = mm.parseFieldInfo("c", "ds", "q", new String[] { "t", "f" });
		assertEquals("c/ds/q/t/f", f.getFullPath());
		assertEquals("f", f.getFieldName());
		assertEquals(MD5.getMD5Digest("c/ds/q/t/f"), f.getSignature());
		assertEquals(32, f.getSignature().length());

		// For example, /Sales/sales.cat + Data + Orders + Orders/Region gives
		// /Sales/sales.cat/Data/Orders/Orders/Region.
		Map m = mm.parseAliasMapping(JSON);
		assertEquals("{Empty=[], Region=[/Sales/sales.cat/Data/Orders/Orders/Region, "
				+ "/Sales/sales.cat/Data/Customers/Customers/Addr/Region]}", new TreeMap(m).toString());
		// JSON without a "container" object gives an empty map, not an error.
		assertEquals(0, mm.parseAliasMapping("{\"other\":{}}").size());
		// Parsing alone stores nothing.
		assertNull(mm.getFieldsByKey("Region"));
		try {
			mm.parseAliasMapping("{\"container\":{\"k\":[{\"catalog\":\"c\",\"dataSource\":\"d\",\"query\":\"q\"}]}}");
			fail("an item without fieldDetails");
		} catch (IllegalArgumentException e) {
			// fewer than two details
		}
		// Broken JSON, a top-level array and an item without a catalog each raise
		// RptServerException that carries the underlying cause.
		for (String bad : new String[] { "{\"container\":", "[1]",
				"{\"container\":{\"k\":[{\"dataSource\":\"d\",\"query\":\"q\",\"fieldDetails\":[\"a\",\"b\"]}]}}" }) {
			try {
				mm.parseAliasMapping(bad);
				fail(bad);
			} catch (RptServerException e) {
				assertTrue(e.getCause() != null);
			}
		}
	}

	@Test
	public void adminsSaveAndRemoveMappingsThatSurviveARestart() throws Exception {
		Map m = mm.parseAliasMapping(JSON);
		try {
			// bob is refused with this exact message, and nothing is stored.
			mm.saveAliasMappings(m, "bob");
			fail("only admins save");
		} catch (RptServerException e) {
			assertEquals("Only an administrator may change the alias mappings.", e.getMessage());
		}
		assertEquals(0, mm.getAllKeys().size());
		mm.saveAliasMappings(m, "admin");
		List fields = mm.getFieldsByKey("Region");
		assertEquals(2, fields.size());
		// Clearing the lists handed out by getFieldsByKey and getAllAlisasMappings leaves the
		// stored fields unchanged.
		fields.clear();
		((List) mm.getAllAlisasMappings().get("Region")).clear();
		assertEquals(2, mm.getFieldsByKey("Region").size());

		server.stop();
		startServer();
		// Empty survives the restart even with no fields.
		assertEquals("[Empty, Region]", new TreeMap(mm.getAllAlisasMappings()).keySet().toString());
		assertEquals(m.get("Region"), mm.getFieldsByKey("Region"));
		try {
			// A refused removal leaves Region's two fields in place.
			mm.removeAliasMappings("Region", "bob");
			fail("only admins remove");
		} catch (RptServerException e) {
			assertEquals(2, mm.getFieldsByKey("Region").size());
		}
		mm.removeAliasMappings("Region", "admin");
		assertEquals("[Empty]", mm.getAllKeys().toString());
		Map two = new TreeMap();
		two.put("Other", new ArrayList((List) m.get("Region")));
		// Saving replaces the whole stored set: after the restart only Other is left and Empty is
		// gone.
		mm.saveAliasMappings(two, "admin");
		server.stop();
		startServer();
		assertEquals("[Other]", mm.getAllKeys().toString());
		assertEquals(m.get("Region"), mm.getFieldsByKey("Other"));
	}
}
