/*
 * Checks the properties form of NLS records and the file-name helpers around it.
 * GlobalNLSRecord.parse turns a prefixed key and a value into a record, and getPropKey and
 * getPropValue must give the same strings back; font keys carry an original face and size, font
 * values a target face, size and flag. NLSUtil maps locales to and from properties file names,
 * sorts and shortens locales, and builds the controller file name whose presence beside a report
 * makes it multi-locale.
 */
package jet.server.jrc.resource.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.util.RefResource;

public class NLSPropertiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parsesEachKeyPrefixAndWritesItBack() {
		// Each key's index in the array is the type parse is expected to give: LBL 0, COL 1,
		// PARAM_PROMPTTXT 2, TOC 3, with the text after the prefix as the key.
		String[] keys = {"LBL_TXT_Title", "COL_TXT_Title", "PARAM_PROMPTTXT_Title", "TOC_TXT_Title"};
		for (int type = 0; type < keys.length; type++) {
			GlobalNLSRecord rec = GlobalNLSRecord.parse(keys[type], "Biaoti");
			assertEquals(type, rec.getType());
			assertEquals("Title", rec.getKey());
			assertEquals(keys[type], rec.getPropKey());
			assertEquals("Biaoti", rec.getPropValue());
		}
		// In "SimSun_2_true" the trailing true makes the size relative, so the absolute target
		// size is the original 10 plus 2, which is 12.
		GlobalNLSRecord font = GlobalNLSRecord.parse("FONT_TXT_Arial_10", "SimSun_2_true");
		assertTrue(font.isFontMap());
		assertEquals("Arial", font.getOrginalFontFace());
		assertEquals(10, font.getOrginalFontSize());
		assertEquals(12, font.getAbsoluteTargetFontSize());
		assertEquals("FONT_TXT_Arial_10", font.getPropKey());
		assertEquals("SimSun_2_true", font.getPropValue());

		// A "*" original size parses as 0 and is written back as "*"; with false the target size
		// 12 is taken as absolute.
		GlobalNLSRecord any = GlobalNLSRecord.parse("FONT_TXT_Arial_*", "SimSun_12_false");
		assertEquals(0, any.getOrginalFontSize());
		assertEquals(12, any.getAbsoluteTargetFontSize());
		assertEquals("FONT_TXT_Arial_*", any.getPropKey());

		// Each of these answers null: an unknown prefix, a font key without a size, a font value
		// without size and flag, and a null value.
		assertNull(GlobalNLSRecord.parse("5_Title", "x"));
		assertNull(GlobalNLSRecord.parse("FONT_TXT_Arial", "SimSun_12_false"));
		assertNull(GlobalNLSRecord.parse("FONT_TXT_Arial_10", "SimSun"));
		assertNull(GlobalNLSRecord.parse("LBL_TXT_Title", null));
	}

	@Test
	public void aFontFaceWithAnUnderscoreSurvivesTheRoundTrip() {
		// Both face names contain an underscore, so parse cannot simply split on every underscore
		// and still return the same faces.
		GlobalNLSRecord font = new GlobalNLSRecord("Times_New", 10, "MS_Gothic", 2, true);
		GlobalNLSRecord read = GlobalNLSRecord.parse(font.getPropKey(), font.getPropValue());
		assertEquals("Times_New", read.getOrginalFontFace());
		assertEquals(10, read.getOrginalFontSize());
		assertEquals("MS_Gothic", read.getTargetFontFace());
		assertEquals(12, read.getAbsoluteTargetFontSize());
		assertTrue(font.equalsNLS(read));
	}

	@Test
	public void fileNamesAndLocales() {
		// Only names of the form NLS[_locale].properties map to a locale; the bare name maps to
		// ROOT, while an empty locale part or another extension gives null.
		assertEquals(new Locale("zh", "CN"), NLSUtil.fileName2Locale("NLS_zh_CN.properties"));
		assertEquals(Locale.ROOT, NLSUtil.fileName2Locale("NLS.properties"));
		assertNull(NLSUtil.fileName2Locale("NLS_.properties"));
		assertNull(NLSUtil.fileName2Locale("NLS_zh_CN.txt"));
		assertEquals("NLS_zh_CN.properties", NLSUtil.locale2FileName(new Locale("zh", "CN")));
		assertEquals("NLS.properties", NLSUtil.locale2FileName(Locale.ROOT));
		// ROOT sorts first and CHINA last of these three.
		Locale[] sorted = NLSUtil.sortLocale(new Locale[] {Locale.US, Locale.ROOT, Locale.CHINA});
		assertEquals(Locale.ROOT, sorted[0]);
		assertEquals(Locale.CHINA, sorted[2]);
		// The controller name is the report name without its extension, then the locale, then
		// "_controller.xml".
		assertEquals("sales_zh_CN_controller.xml", NLSUtil.getNLSControllerFileNameFromReportName("sales.rpt", Locale.CHINA));
		assertEquals("sales_en_controller.xml", NLSUtil.getNLSControllerFileNameFromReportName("sales.cls", Locale.ENGLISH));
		// normalizeLocale drops the last part present: zh_CN_V becomes zh_CN, zh_CN becomes zh, zh
		// becomes ROOT, and ROOT has no parent, so null.
		assertEquals(new Locale("zh", "CN"), NLSUtil.normalizeLocale(new Locale("zh", "CN", "V")));
		assertEquals(new Locale("zh"), NLSUtil.normalizeLocale(Locale.CHINA));
		assertEquals(Locale.ROOT, NLSUtil.normalizeLocale(Locale.CHINESE));
		assertNull(NLSUtil.normalizeLocale(Locale.ROOT));
	}

	@Test
	public void aReportWithAControllerFileIsMultiLocale() throws Exception {
		// sales.cls has a controller file for zh_CN beside it; other.cls has only one with the
		// locale part "x-y", which the test expects not to count.
		File dir = tmp.newFolder("reports");
		File report = new File(dir, "sales.cls");
		report.createNewFile();
		new File(dir, "other.cls").createNewFile();
		new File(dir, "sales_zh_CN_controller.xml").createNewFile();
		new File(dir, "other_x-y_controller.xml").createNewFile();
		assertTrue(NLSUtil.isReportNationalLanguageSupport(report.getPath()));
		assertFalse(NLSUtil.isReportNationalLanguageSupport(new File(dir, "other.cls").getPath()));
		// A path with no file behind it answers false rather than failing.
		assertFalse(RefResource.isNationalLanguageSupport(new File(dir, "none").getPath()));
	}
}
