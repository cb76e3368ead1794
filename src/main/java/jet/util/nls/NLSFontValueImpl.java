package jet.util.nls;

import java.io.Serializable;
import java.util.Locale;

/**
 * A mapped font: the face and absolute size to use, and the locale the mapping was found in.
 */
public class NLSFontValueImpl implements NLSFontValue, Serializable {
	private static final long serialVersionUID = 1L;

	private final String fontFace;
	private final double fontSize;
	private final Locale locale;

	public NLSFontValueImpl(String fontFace, double fontSize, Locale locale) {
		this.fontFace = fontFace;
		this.fontSize = fontSize;
		this.locale = locale;
	}

	public String getFontFace() {
		return fontFace;
	}

	public double getFontSize() {
		return fontSize;
	}

	public Locale getLocale() {
		return locale;
	}

	public String toString() {
		return "NLSFontValue[" + locale + "," + fontFace + "," + fontSize + "]";
	}
}
