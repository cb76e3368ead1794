package jet.server.jrc.resource.nls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jet.server.db.nls.FontNLSRecord;
import jet.server.db.nls.NLSType;
import jet.server.db.nls.TextNLSRecord;
import jet.server.intf.resource.NLSManager;

/**
 * The server's NLSManager over a GlobalNLSLibrary. The start creates it once the system database
 * is open and hands it to UserDataToolkit.
 */
public class NLSManagerImpl implements NLSManager {

	private final GlobalNLSLibrary library;

	public NLSManagerImpl(String providerId) {
		library = new GlobalNLSLibrary(providerId);
	}

	public GlobalNLSLibrary getLibrary() {
		return library;
	}

	public FontNLSRecord getGlobalNLS(Locale locale, String orgFace, int orgSize) {
		return library.getNLS(locale, orgFace, orgSize);
	}

	public TextNLSRecord getGlobalNLS(Locale locale, int nlsTypeValue, String key) {
		return library.getNLS(locale, nlsTypeValue, key);
	}

	public boolean hasGlobalNLS(Locale locale) {
		return library.hasGlobalNLS(locale);
	}

	/**
	 * Records of the same key are replaced.
	 */
	public void addGlobalNLS(Locale locale, List nlsRecords) {
		library.addNLS(locale, nlsRecords, true);
	}

	/**
	 * Built from the locale's font records; null when the locale has none. The user name is not
	 * checked.
	 */
	public NLSFontMap getFontMap(Locale locale, String userName) {
		List records = library.getNLS(locale);
		if (null == records)
			return null;
		NLSFontMap fontMap = new NLSFontMap(locale, NLSFontMap.DEFAULT_ENCODING);
		for (Iterator itor = new ArrayList(records).iterator(); itor.hasNext();) {
			Object rec = itor.next();
			if (rec instanceof FontNLSRecord) {
				FontNLSRecord font = (FontNLSRecord) rec;
				fontMap.addFontInfo(new NLSFontInfo(font.getOrginalFace(), font.getOrginalSize(),
						font.getTargetFace(), font.getTargetSize(), font.isRelative()));
			}
		}
		if (fontMap.getFontInfos().isEmpty())
			return null;
		return fontMap;
	}

	/**
	 * The label translations of the locale and of its more general locales, key text to value
	 * text; the more specific locale wins.
	 */
	public Properties getHtmlNavNLS(Locale locale) {
		Properties props = new Properties();
		List chain = new ArrayList();
		for (Locale l = locale; null != l; l = NLSUtil.normalizeLocale(l)) {
			chain.add(0, l);
		}
		for (Iterator itor = chain.iterator(); itor.hasNext();) {
			List records = library.getNLS((Locale) itor.next());
			if (null == records)
				continue;
			for (Iterator recs = new ArrayList(records).iterator(); recs.hasNext();) {
				Object rec = recs.next();
				if (rec instanceof TextNLSRecord) {
					TextNLSRecord text = (TextNLSRecord) rec;
					if (text.getType() == NLSType.LABEL && null != text.getKeyText() && null != text.getValueText())
						props.setProperty(text.getKeyText(), text.getValueText());
				}
			}
		}
		return props;
	}
}
