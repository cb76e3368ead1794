package jet.server.intf.resource;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jet.server.db.nls.FontNLSRecord;
import jet.server.db.nls.TextNLSRecord;
import jet.server.jrc.resource.nls.NLSFontMap;

/**
 * The server's global NLS: translations and font mappings kept per locale. Every lookup reads
 * that locale only; callers walk the chain of more general locales themselves.
 */
public interface NLSManager {
	/**
	 * The font mapping of exactly that original face and size (0 is any size), or null.
	 */
	FontNLSRecord getGlobalNLS(Locale locale, String orgFace, int orgSize);

	/**
	 * The translation of a key of an NLSType value (0 label, 1 column, 2 prompt, 3 TOC), or null.
	 */
	TextNLSRecord getGlobalNLS(Locale locale, int nlsTypeValue, String key);

	/** True when that locale has global NLS. */
	boolean hasGlobalNLS(Locale locale);

	/**
	 * Adds text and font records to the locale, replacing records of the same key, and saves them.
	 */
	void addGlobalNLS(Locale locale, List nlsRecords);

	/** The font mappings of the locale, or null when it has none. */
	NLSFontMap getFontMap(Locale locale, String userName);

	/** The translations of the HTML navigation; empty when there are none. */
	Properties getHtmlNavNLS(Locale locale);
}
