package jet.util.nls;

import java.util.Locale;

/**
 * The translations and font mappings the report engine reads while it runs a report.
 */
public interface NLSDictionary {
	/**
	 * The font that replaces the original face and size in that locale; a miss has a null face.
	 */
	NLSFontValue getFont(Locale locale, String orgFont, double orgSize);

	/**
	 * The translation of a text. nlsType is the runtime type: 0 label, 1 column, 2 format,
	 * 4 font, 5 prompt, 6 TOC. A miss has null text.
	 */
	NLSValue getText(Locale locale, int nlsType, String valueId);

	/** True when the dictionary holds nothing for that locale. */
	boolean isEmpty(Locale locale);
}
