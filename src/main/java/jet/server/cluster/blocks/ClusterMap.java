package jet.server.cluster.blocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jet.server.api.cluster.ClusterException;
import jet.server.cluster.ClusterEnv;
import jet.server.log.ServiceLogger;

/**
 * A shared map. Every put and remove tells the listeners, synchronously and before it returns,
 * outside the map's lock, so that listeners may change the map again. keySet, entrySet and values
 * are copies; the values in them are the stored objects. Null values are kept. With the cluster
 * started, each put and remove is also cast to the other members, which make it on their copy and
 * tell their listeners there.
 */
public class ClusterMap implements Map {
	private final String name;
	private final Map data = new HashMap();
	private final List listeners = new ArrayList();

	ClusterMap(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** True when this member holds the map's data for the others (always with the cluster off). */
	public boolean isResourceNode() {
		return ClusterEnv.isShareMemory();
	}

	public void addListener(MapListener l) throws ClusterException {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(MapListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	private MapListener[] listeners() {
		synchronized (listeners) {
			return (MapListener[]) listeners.toArray(new MapListener[listeners.size()]);
		}
	}

	public synchronized int size() {
		return data.size();
	}

	public synchronized boolean isEmpty() {
		return data.isEmpty();
	}

	public synchronized boolean containsKey(Object key) {
		return data.containsKey(key);
	}

	public synchronized boolean containsValue(Object value) {
		return data.containsValue(value);
	}

	public synchronized Object get(Object key) {
		return data.get(key);
	}

	public Object put(Object key, Object value) {
		return put(key, value, MapFlags.create());
	}

	public Object put(Object key, Object value, MapFlags flags) {
		Object old;
		int size;
		synchronized (this) {
			old = data.put(key, value);
			size = data.size();
		}
		MapListener[] ls = listeners();
		for (int i = 0; i < ls.length; i++)
			ls[i].afterPut(name, size, key, value, old, flags);
		MapTransceiver t = MapFactory.getTransceiver();
		if (t != null)
			t.castChange(MapTransceiver.MSG_PUT, name, key, value, flags);
		return old;
	}

	public Object remove(Object key) {
		return remove(key, MapFlags.create());
	}

	/** Removes the key and tells the listeners, also when nothing was stored under it. */
	public Object remove(Object key, MapFlags flags) {
		Object old;
		int size;
		synchronized (this) {
			old = data.remove(key);
			size = data.size();
		}
		MapListener[] ls = listeners();
		for (int i = 0; i < ls.length; i++)
			ls[i].afterRemove(name, size, key, old, flags);
		MapTransceiver t = MapFactory.getTransceiver();
		if (t != null)
			t.castChange(MapTransceiver.MSG_REMOVE, name, key, null, flags);
		return old;
	}

	/** A put (or remove) made on another member: made here and told to the listeners. */
	void apply(boolean put, Object key, Object value, MapFlags flags) {
		Object old;
		int size;
		synchronized (this) {
			old = put ? data.put(key, value) : data.remove(key);
			size = data.size();
		}
		MapListener[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			try {
				if (put)
					ls[i].afterPut(name, size, key, value, old, flags);
				else
					ls[i].afterRemove(name, size, key, old, flags);
			} catch (RuntimeException e) {
				ServiceLogger.logError(e);
			}
		}
	}

	/** Takes over the contents of another member's copy and tells the listeners (version 1). */
	void install(Map contents) {
		int size;
		synchronized (this) {
			data.putAll(contents);
			size = data.size();
		}
		MapListener[] ls = listeners();
		for (int i = 0; i < ls.length; i++)
			ls[i].afterInit(name, size, 1);
	}

	synchronized Map copy() {
		return new HashMap(data);
	}

	public void putAll(Map m) {
		for (Iterator it = new ArrayList(m.entrySet()).iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			put(e.getKey(), e.getValue());
		}
	}

	/** Keeps only the given keys. */
	public boolean retainAll(Collection keys) {
		boolean changed = false;
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (!keys.contains(key)) {
				remove(key);
				changed = true;
			}
		}
		return changed;
	}

	public void clear() {
		for (Iterator it = keySet().iterator(); it.hasNext();)
			remove(it.next());
	}

	public synchronized Set keySet() {
		return new LinkedHashSet(data.keySet());
	}

	public synchronized Collection values() {
		return new ArrayList(data.values());
	}

	public synchronized Set entrySet() {
		Set entries = new LinkedHashSet();
		for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			entries.add(new java.util.AbstractMap.SimpleEntry(e.getKey(), e.getValue()));
		}
		return entries;
	}
}
