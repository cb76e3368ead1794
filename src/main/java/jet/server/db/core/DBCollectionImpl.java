package jet.server.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Database objects keyed by their names, in the order they were appended. Names are compared
 * without case, as SQL does for names not quoted (a database server may report them in lower
 * case).
 */
public class DBCollectionImpl {
	private final LinkedHashMap items = new LinkedHashMap();

	public DBCollectionImpl() {
	}

	public synchronized boolean contains(String name) {
		return items.containsKey(key(name));
	}

	/** The object of that name, or null. */
	public synchronized Object get(String name) {
		return items.get(key(name));
	}

	/** Adds an AbstractDBObject under its name; one of the same name is replaced. */
	public synchronized void append(Object o) {
		items.put(key(((AbstractDBObject) o).getName()), o);
	}

	public synchronized Object remove(String name) {
		return items.remove(key(name));
	}

	private static Object key(String name) {
		return name == null ? null : name.toUpperCase(java.util.Locale.ROOT);
	}

	public synchronized int size() {
		return items.size();
	}

	/** Iterates over a copy, so the collection may change meanwhile. */
	public synchronized Iterator iterator() {
		return new ArrayList(items.values()).iterator();
	}

	public synchronized void clear() {
		items.clear();
	}
}
