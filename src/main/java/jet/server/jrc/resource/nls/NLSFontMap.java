package jet.server.jrc.resource.nls;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

/**
 * The font mappings of a locale and the encoding of its NLS properties file.
 */
public class NLSFontMap implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The encoding of the NLS properties files when none is given. */
	public static final String DEFAULT_ENCODING = "UTF-8";

	private final Locale locale;
	private final String encoding;
	private final Vector fontInfos = new Vector();

	public NLSFontMap(Locale locale, String encoding) {
		this.locale = locale;
		this.encoding = null == encoding ? DEFAULT_ENCODING : encoding;
	}

	public Locale getLocale() {
		return locale;
	}

	/** Never null. */
	public String getEncoding() {
		return encoding;
	}

	/** The NLSFontInfo elements, in the order they were added. */
	public Vector getFontInfos() {
		return fontInfos;
	}

	public void addFontInfo(NLSFontInfo info) {
		fontInfos.add(info);
	}
}
