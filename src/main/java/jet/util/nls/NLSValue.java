package jet.util.nls;

import java.util.Locale;

/**
 * A translated text and the locale it was found in.
 */
public interface NLSValue {
	/** The translation, or null when there is none. */
	String getText();

	Locale getLocale();
}
