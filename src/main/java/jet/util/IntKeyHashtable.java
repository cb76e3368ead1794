/*
 * Each int key is wrapped in an Integer before the matching Hashtable method is called, so entries
 * put here are also found through the Object-keyed methods.
 */
package jet.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Hashtable keyed by int.
 */
public class IntKeyHashtable extends Hashtable {
	private static final long serialVersionUID = 1L;

	public IntKeyHashtable() {
	}

	public Object get(int key) {
		return super.get(Integer.valueOf(key));
	}

	public Object put(int key, Object value) {
		return super.put(Integer.valueOf(key), value);
	}

	public Object remove(int key) {
		return super.remove(Integer.valueOf(key));
	}

	public boolean containsKey(int key) {
		return super.containsKey(Integer.valueOf(key));
	}

	/** The keys in ascending order. */
	public int[] intKeys() {
		// Every key must be an Integer; a key of another type, put through the inherited put,
		// makes the cast below throw.
		int[] keys = new int[size()];
		int i = 0;
		for (Enumeration e = keys(); e.hasMoreElements();) {
			keys[i++] = ((Integer) e.nextElement()).intValue();
		}
		java.util.Arrays.sort(keys);
		return keys;
	}
}
