package jet.cs.util;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import jet.cs.CSUtil;

/**
 * Static helpers for flags and sorted lists.
 */
public class APIUtil {
	private APIUtil() {
	}

	/** True for "true", false for "false" (any case, trimmed), otherwise def. */
	public static boolean getBoolean(String s, boolean def) {
		return CSUtil.getBoolean(s, def);
	}

	/**
	 * A new Vector of the items sorted by their text with the collator (the default locale's when
	 * null), ascending or descending.
	 */
	public static Vector sortAsCol(Vector items, Collator collator, boolean ascending) {
		final Collator col = collator != null ? collator : Collator.getInstance();
		final boolean asc = ascending;
		Vector v = new Vector(items);
		Collections.sort(v, new Comparator() {
			public int compare(Object a, Object b) {
				int r = col.compare(String.valueOf(a), String.valueOf(b));
				return asc ? r : -r;
			}
		});
		return v;
	}
}
