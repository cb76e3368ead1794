/*
 * Checks global NLS entries through NLSUtil and the NLSDictionary built from them. The entries are
 * display texts keyed by locale, property type and key, and font mappings keyed by font and size,
 * where size 0 is the any-size entry. The dictionary falls back from a locale to its more general
 * parents, down to Locale.ROOT, and applies relative font sizes. Most tests write entries, then
 * restart the server on the same home, so reads come from what was stored.
 */
package jet.server.jrc.resource.nls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.db.nls.FontNLSRecord;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrserver.JRRptServer;
import jet.server.jrserver.JRRptServerTest;
import jet.util.nls.NLSDictionary;
import jet.util.nls.NLSFontValue;
import jet.util.nls.NLSValue;

/**
 * NLSUtil and the dictionary on a started server. The property types NLSUtil takes are
 * 0 label, 1 format, 2 font, 3 column, 4 prompt, 5 TOC.
 */
public class GlobalNLSDictionaryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These form a fallback chain for the dictionary: zh_CN_V, then zh_CN, then zh, then ROOT.
	 */
	private static final Locale ZH = new Locale("zh");
	private static final Locale ZH_CN = new Locale("zh", "CN");
	private static final Locale ZH_CN_V = new Locale("zh", "CN", "V");

	private File home;
	private JRRptServer server;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		JRRptServerTest.useFreePort(home);
		server = new JRRptServer(home.getPath());
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * A new server on the same home reads entries back from storage.
	 */
	private void restart() throws Exception {
		server.stop();
		server = new JRRptServer(home.getPath());
		server.start();
	}

	@Test
	public void displayTextsAndFontsThroughNLSUtil() throws Exception {
		NLSUtil.addDisplayToGlobal(ZH_CN, 0, "Sales", "Xiaoshou");
		NLSUtil.addDisplayToGlobal(ZH_CN, 4, "Sales", "Prompt sales");
		// Size 0 is the any-size entry; the font map shows it as "Arial_*".
		NLSUtil.addFontToGlobal(ZH_CN, "Arial", 0, "SimSun", 11);
		NLSUtil.addFontToGlobal(ZH_CN, "Arial", 10, "SimHei", 12);
		NLSUtil.addDisplayToGlobal(ZH_CN, 2, "Arial", "SimSun");
		NLSUtil.addDisplayToGlobal(ZH_CN, 3, "Total", "Heji");
		restart();
		assertEquals("Heji", NLSUtil.fetchDisplayFromGlobal(ZH_CN, 3, "Total"));
		// A font added as a display text (type 2) is not read back as a display text.
		assertNull(NLSUtil.fetchDisplayFromGlobal(ZH_CN, 2, "Arial"));

		assertEquals("Xiaoshou", NLSUtil.fetchDisplayFromGlobal(ZH_CN, 0, "Sales"));
		assertEquals("Prompt sales", NLSUtil.fetchDisplayFromGlobal(ZH_CN, 4, "Sales"));
		// Lookups match the property type: Sales has a label and a prompt but no column entry.
		assertNull(NLSUtil.fetchDisplayFromGlobal(ZH_CN, 3, "Sales"));
		// NLSUtil does not fall back here: zh has no entries of its own, even though zh_CN does.
		assertNull(NLSUtil.fetchDisplayFromGlobal(ZH, 0, "Sales"));
		assertArrayEquals(new String[] {"SimHei", "12"}, NLSUtil.fetchFontFromGlobal(ZH_CN, "Arial", 10));
		assertArrayEquals(new String[] {"SimSun", "11"}, NLSUtil.fetchFontFromGlobal(ZH_CN, "Arial", 0));
		// fetchFontFromGlobal needs an exact size; size 9 does not use the any-size entry, unlike
		// the dictionary's getFont below.
		assertNull(NLSUtil.fetchFontFromGlobal(ZH_CN, "Arial", 9));

		Properties fonts = NLSUtil.getFontMapInfo(ZH_CN);
		// Values read face_size_flag, and keys are the font name joined with the size, or with *
		// for any size; the map also carries the UTF-8 encoding.
		assertEquals("SimSun_11_false", fonts.getProperty("Arial_*"));
		assertEquals("SimHei_12_false", fonts.getProperty("Arial_10"));
		assertEquals("UTF-8", fonts.getProperty(NLSUtil.NLS_ENCODING));
		assertNull(NLSUtil.getFontMapInfo(ZH));

		NLSUtil.addDisplayToGlobal(ZH, 0, "Next", "Xia yi ye");
		NLSUtil.addDisplayToGlobal(Locale.ROOT, 0, "First", "First page");
		// The navigation texts for zh_CN_V merge its parents zh_CN, zh and ROOT; French gets only
		// the ROOT entries.
		Properties nav = NLSUtil.getHtmlNavNLS(ZH_CN_V);
		assertEquals("Xiaoshou", nav.getProperty("Sales"));
		assertEquals("Xia yi ye", nav.getProperty("Next"));
		assertEquals("First page", nav.getProperty("First"));
		assertTrue(NLSUtil.getHtmlNavNLS(Locale.FRENCH).containsKey("First"));
		assertFalse(NLSUtil.getHtmlNavNLS(Locale.FRENCH).containsKey("Sales"));
	}

	@Test
	public void dictionaryFallsBackToMoreGeneralLocales() throws Exception {
		NLSDictionary dict = NLSUtil.getGlobalNLSDictionary();
		// Nothing is stored yet; after a ROOT entry is added, even French is not empty through
		// fallback.
		assertTrue(dict.isEmpty(ZH_CN_V));
		NLSUtil.addDisplayToGlobal(Locale.ROOT, 0, "Title", "Root title");
		NLSUtil.addDisplayToGlobal(ZH, 3, "Amount", "Jine");
		NLSUtil.addDisplayToGlobal(ZH_CN, 4, "Year", "Nian");
		NLSUtil.addDisplayToGlobal(ZH_CN, 5, "Chapter", "Zhang");
		NLSUtil.addFontToGlobal(ZH, "Arial", 0, "SimSun", 14);
		NLSUtil.addFontToGlobal(ZH_CN, "Arial", 10, "SimHei", 12);
		restart();
		dict = NLSUtil.getGlobalNLSDictionary();
		assertFalse(dict.isEmpty(ZH_CN_V));
		assertFalse(dict.isEmpty(Locale.FRENCH));

		NLSValue v = dict.getText(ZH_CN_V, 0, "Title");
		assertEquals("Root title", v.getText());
		assertEquals(Locale.ROOT, v.getLocale());
		// The dictionary numbers types differently from NLSUtil: its 1 reads what was added as 3,
		// its 5 what was 4, and its 6 what was 5.
		v = dict.getText(ZH_CN_V, 1, "Amount");
		assertEquals("Jine", v.getText());
		assertEquals(ZH, v.getLocale());
		assertEquals("Nian", dict.getText(ZH_CN_V, 5, "Year").getText());
		assertEquals(ZH_CN, dict.getText(ZH_CN_V, 5, "Year").getLocale());
		assertEquals("Zhang", dict.getText(ZH_CN, 6, "Chapter").getText());
		// A missing text still gives a value, with null text and the asked locale.
		v = dict.getText(ZH_CN_V, 0, "Missing");
		assertNull(v.getText());
		assertEquals(ZH_CN_V, v.getLocale());

		// Size 10 matches exactly in zh_CN; size 9 falls back to zh's any-size entry, and an
		// unknown font gives a null face and size -1.
		NLSFontValue f = dict.getFont(ZH_CN_V, "Arial", 10);
		assertEquals("SimHei", f.getFontFace());
		assertEquals(12, f.getFontSize(), 0);
		assertEquals(ZH_CN, f.getLocale());
		f = dict.getFont(ZH_CN_V, "Arial", 9);
		assertEquals("SimSun", f.getFontFace());
		assertEquals(ZH, f.getLocale());
		f = dict.getFont(ZH_CN, "Times", 9);
		assertNull(f.getFontFace());
		assertEquals(-1, f.getFontSize(), 0);

		((NLSManagerImpl) UserDataToolkit.getNLSManager()).getLibrary().remove(ZH);
		restart();
		dict = NLSUtil.getGlobalNLSDictionary();
		assertNull(dict.getText(ZH_CN, 1, "Amount").getText());
		assertEquals("Nian", dict.getText(ZH_CN, 5, "Year").getText());
	}

	@Test
	public void relativeAnySizeFontTakesTheOffsetFromTheAskedSize() throws Exception {
		// The last FontNLSRecord argument marks a relative size: asking Arial 14 in US gives
		// Tahoma at 14 + 2 = 16.
		UserDataToolkit.getNLSManager().addGlobalNLS(Locale.US,
				Arrays.asList(new FontNLSRecord("Arial", 0, "Tahoma", 2, true)));
		UserDataToolkit.getNLSManager().addGlobalNLS(Locale.FRANCE,
				Arrays.asList(new FontNLSRecord("Arial", 0, "Tahoma", -1, true)));
		UserDataToolkit.getNLSManager().addGlobalNLS(Locale.FRANCE,
				Arrays.asList(new FontNLSRecord("Arial", 10, "Verdana", 3, true)));
		NLSDictionary dict = NLSUtil.getGlobalNLSDictionary();
		NLSFontValue f = dict.getFont(Locale.US, "Arial", 14);
		assertEquals("Tahoma", f.getFontFace());
		assertEquals(16, f.getFontSize(), 0);
		// In France, any-size -1 gives 14 − 1 = 13, and the exact size-10 entry +3 gives 10 + 3 =
		// 13.
		assertEquals(13, dict.getFont(Locale.FRANCE, "Arial", 14).getFontSize(), 0);
		assertEquals(13, dict.getFont(Locale.FRANCE, "Arial", 10).getFontSize(), 0);
	}
}
