package jet.util.nls;

import java.util.Locale;

/**
 * A mapped font: the face and absolute size to use, and the locale the mapping was found in.
 */
public interface NLSFontValue {
	/** The target face, or null when nothing is mapped. */
	String getFontFace();

	/** The absolute target size, or -1 when nothing is mapped. */
	double getFontSize();

	Locale getLocale();
}
