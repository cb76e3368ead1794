package jet.server.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Database objects keyed by their names, in the order they were appended.
 */
public class DBCollectionImpl {
	private final LinkedHashMap items = new LinkedHashMap();

	public DBCollectionImpl() {
	}

	public synchronized boolean contains(String name) {
		return items.containsKey(name);
	}

	/** The object of that name, or null. */
	public synchronized Object get(String name) {
		return items.get(name);
	}

	/** Adds an AbstractDBObject under its name; one of the same name is replaced. */
	public synchronized void append(Object o) {
		items.put(((AbstractDBObject) o).getName(), o);
	}

	public synchronized Object remove(String name) {
		return items.remove(name);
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
