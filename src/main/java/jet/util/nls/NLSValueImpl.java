/*
 * An immutable pair of a translation and the locale it came from; the text may be null, and
 * toString prints both, e.g. NLSValue[fr,Nom] for Locale.FRENCH.
 */
package jet.util.nls;

import java.io.Serializable;
import java.util.Locale;

/**
 * A translated text and the locale it was found in.
 */
public class NLSValueImpl implements NLSValue, Serializable {
	private static final long serialVersionUID = 1L;

	private final String text;
	private final Locale locale;

	public NLSValueImpl(String text, Locale locale) {
		this.text = text;
		this.locale = locale;
	}

	public String getText() {
		return text;
	}

	public Locale getLocale() {
		return locale;
	}

	public String toString() {
		return "NLSValue[" + locale + "," + text + "]";
	}
}
