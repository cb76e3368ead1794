package jet.util.nls;

/**
 * Names shared by the NLS properties files.
 */
public class NLSResource {
	/**
	 * The key prefixes of the NLS properties, indexed by property type: 0 label, 1 column,
	 * 2 parameter prompt, 3 TOC, 4 font mapping.
	 */
	public static final String[] KEYPREFIXES = {"LBL_TXT_", "COL_TXT_", "PARAM_PROMPTTXT_", "TOC_TXT_", "FONT_TXT_"};

	private NLSResource() {
	}
}
