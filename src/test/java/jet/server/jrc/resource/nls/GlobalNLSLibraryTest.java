/*
 * Tests GlobalNLSLibrary against a global data service opened over a fresh server home for each
 * test: adding, looking up and removing per-locale text and font records, and checking that a new
 * library built after the service is closed and reopened reads back what was stored. open() and
 * close() bracket every test, so no stored records carry from one test to the next. Other tests
 * cover the overwrite flag of addNLS, lookups racing a writer thread, and construction failing
 * with its cause when the backing table is gone.
 */
package jet.server.jrc.resource.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.ServerEnv;
import jet.server.ServerEnvBuilder;
import jet.server.db.core.GlobalDataService;
import jet.server.db.nls.FontNLSRecord;
import jet.server.db.nls.GlobalNLSTextTable;
import jet.server.db.nls.NLSType;
import jet.server.db.nls.TextNLSRecord;

public class GlobalNLSLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Locale ZH_CN = new Locale("zh", "CN");

	@Before
	public void open() throws Exception {
		// Each test gets its own home folder, and the environment is built on it before the
		// service is opened.
		File home = tmp.newFolder("home");
		ServerEnvBuilder.build(home.getPath());
		GlobalDataService.open();
	}

	@After
	public void close() {
		GlobalDataService.close();
	}

	/**
	 * Only the type and key identify a record for removal, so callers may pass null as the value,
	 * as the removal further down does.
	 */
	private static TextNLSRecord label(String key, String value) {
		return new TextNLSRecord(NLSType.LABEL, key, value);
	}

	@Test
	public void addsFindsRemovesAndReloadsAfterReopening() throws Exception {
		GlobalNLSLibrary lib = new GlobalNLSLibrary("test");
		assertFalse(lib.hasGlobalNLS(ZH_CN));
		// The three adds leave ZH_CN with one label, one TOC text and one font record, and ROOT
		// with one label, which gives the size of 3 and the two available locales asserted below.
		lib.addNLS(ZH_CN, label("Name", "Mingzi"), true);
		// One list may mix text and font records.
		lib.addNLS(ZH_CN, Arrays.asList(new Object[] {new TextNLSRecord(NLSType.TOC, "Name", "Mulu"),
				new FontNLSRecord("Arial", 0, "SimSun", 2, true)}), true);
		lib.addNLS(Locale.ROOT, label("Name", "Root name"), true);

		assertTrue(lib.hasGlobalNLS(ZH_CN));
		assertEquals(3, lib.getNLS(ZH_CN).size());
		assertEquals("Mingzi", lib.getNLS(ZH_CN, NLSType.LABEL_ID, "Name").getValueText());
		assertEquals("Mulu", lib.getNLS(ZH_CN, NLSType.TOC_ID, "Name").getValueText());
		assertNull(lib.getNLS(ZH_CN, NLSType.COLUMN_ID, "Name"));
		// Font records are found by original face and size; size 10 was never added, so that
		// lookup answers null.
		assertEquals("SimSun", lib.getNLS(ZH_CN, "Arial", 0).getTargetFace());
		assertNull(lib.getNLS(ZH_CN, "Arial", 10));
		assertEquals(2, lib.AvailableLocalesOfGlobalNLS().length);
		assertTrue(lib.isLegalLocale(ZH_CN));
		assertTrue(lib.isLegalLocale(Locale.ROOT));
		// A locale with a variant is not legal, and the available locales list ROOT first.
		assertFalse(lib.isLegalLocale(new Locale("zh", "CN", "V")));
		assertEquals(Locale.ROOT, lib.getAvailableLocales().get(0));
		// an illegal locale is not kept
		lib.addNLS(new Locale("zh", "CN", "V"), label("Name", "x"), true);
		assertFalse(lib.hasGlobalNLS(new Locale("zh", "CN", "V")));

		// The label is removed by type and key alone, leaving the TOC and font records, so the
		// size drops from 3 to 2.
		lib.remove(ZH_CN, Arrays.asList(new Object[] {label("Name", null)}));
		assertNull(lib.getNLS(ZH_CN, NLSType.LABEL_ID, "Name"));
		assertEquals(2, lib.getNLS(ZH_CN).size());

		// Reopening the service and building a new library shows the records come from storage
		// rather than from the first library's memory.
		GlobalDataService.close();
		GlobalDataService.open();
		lib = new GlobalNLSLibrary("test");
		assertEquals(2, lib.AvailableLocalesOfGlobalNLS().length);
		assertEquals("Mulu", lib.getNLS(ZH_CN, NLSType.TOC_ID, "Name").getValueText());
		// The font record was added with true as its last constructor argument and is read back as
		// relative.
		assertTrue(lib.getNLS(ZH_CN, "Arial", 0).isRelative());
		assertEquals("Root name", lib.getNLS(Locale.ROOT, NLSType.LABEL_ID, "Name").getValueText());

		// Removing a whole locale must also reach storage: after a reopen ZH_CN is still gone
		// while ROOT keeps its record.
		lib.remove(ZH_CN);
		assertFalse(lib.hasGlobalNLS(ZH_CN));
		GlobalDataService.close();
		GlobalDataService.open();
		lib = new GlobalNLSLibrary("test");
		assertFalse(lib.hasGlobalNLS(ZH_CN));
		assertTrue(lib.hasGlobalNLS(Locale.ROOT));
	}

	@Test
	public void overwriteReplacesAndKeepLeavesTheStoredRecord() {
		// With false, addNLS keeps a record already stored under the same type and key; with true
		// it replaces it.
		GlobalNLSLibrary lib = new GlobalNLSLibrary("test");
		lib.addNLS(ZH_CN, label("A", "one"), true);
		lib.addNLS(ZH_CN, label("A", "two"), false);
		// Type id 0 is the id these label records are expected to be found under.
		assertEquals("one", lib.getNLS(ZH_CN, 0, "A").getValueText());
		List list = new ArrayList();
		list.add(label("A", "three"));
		list.add(label("B", "bee"));
		// In the list, A already exists and so keeps "one", while B is new and is added even
		// though overwrite is false.
		lib.addNLS(ZH_CN, list, false);
		assertEquals("one", lib.getNLS(ZH_CN, 0, "A").getValueText());
		assertEquals("bee", lib.getNLS(ZH_CN, 0, "B").getValueText());
		// The same list with true replaces A's value with "three".
		lib.addNLS(ZH_CN, list, true);
		assertEquals("three", lib.getNLS(ZH_CN, 0, "A").getValueText());
		lib.addNLS(ZH_CN, label("B", "bee 2"), true);
		assertEquals("bee 2", lib.getNLS(ZH_CN, 0, "B").getValueText());
	}

	@Test
	public void lookupsWhileAnotherThreadAddsAndRemoves() throws Exception {
		// The 1000 labels give the reading thread a large set to search while the writer adds and
		// removes record A ten times.
		final GlobalNLSLibrary lib = new GlobalNLSLibrary("test");
		List many = new ArrayList();
		for (int i = 0; i < 1000; i++)
			many.add(label("K" + i, "v"));
		lib.addNLS(ZH_CN, many, true);
		final List a = Arrays.asList(new Object[] {label("A", "a")});
		Thread writer = new Thread() {
			public void run() {
				for (int i = 0; i < 10; i++) {
					lib.addNLS(ZH_CN, a, true);
					lib.remove(ZH_CN, a);
				}
			}
		};
		writer.start();
		RuntimeException failed = null;
		// The reader keeps looking up A until the writer ends or a lookup throws; the first
		// RuntimeException is kept and fails the test only after join, so the writer never
		// outlives the test.
		while (writer.isAlive() && null == failed) {
			try {
				lib.getNLS(ZH_CN, NLSType.LABEL_ID, "A");
			} catch (RuntimeException e) {
				failed = e;
			}
		}
		writer.join();
		assertNull(failed);
	}

	@Test
	public void aFailedLocaleQueryFailsTheLibraryWithItsCause() throws Exception {
		// A direct JDBC connection to the database file drops the global NLS text table, so the
		// locale query run by the constructor fails.
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + ServerEnv.getDBPath() + "system", "SA", "");
				Statement st = c.createStatement()) {
			st.execute("DROP TABLE " + GlobalNLSTextTable.TABLE_NAME);
		}
		// The constructor is expected to fail with an IllegalStateException whose cause is the
		// SQLException, not to produce a library without locales.
		try {
			new GlobalNLSLibrary("test");
			fail("built without its locales");
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}
}
