package jet.server.cluster.blocks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jet.server.api.cluster.ClusterException;

/**
 * Hands out the shared maps: one map for each attribute, or for each realm and attribute, created
 * on first use. Once startup() has run on a started cluster, the maps are kept alike on every
 * member.
 */
public class MapFactory {
	private static final Map maps = new HashMap();
	private static MapTransceiver transceiver;

	private MapFactory() {
	}

	public static ClusterMap getMap(MapAttr attr) throws ClusterException {
		return lookup(attr.name());
	}

	public static ClusterMap getMapForRealm(String realm, MapAttr attr) throws ClusterException {
		return lookup(realm + "." + attr.name());
	}

	/**
	 * Joins the maps to the started cluster: changes are cast to the other members from now on,
	 * and the maps take over the contents the coordinator holds.
	 */
	public static void startup() throws ClusterException {
		MapTransceiver t = new MapTransceiver();
		synchronized (MapFactory.class) {
			transceiver = t;
		}
		t.loadContents();
	}

	static synchronized MapTransceiver getTransceiver() {
		return transceiver;
	}

	static synchronized void transceiverClosed(MapTransceiver t) {
		if (transceiver == t)
			transceiver = null;
	}

	/** Map name to a copy of its contents. */
	static synchronized HashMap contents() {
		HashMap all = new HashMap();
		for (Iterator it = maps.values().iterator(); it.hasNext();) {
			ClusterMap map = (ClusterMap) it.next();
			all.put(map.getName(), new HashMap(map.copy()));
		}
		return all;
	}

	static synchronized ClusterMap lookup(String name) {
		ClusterMap map = (ClusterMap) maps.get(name);
		if (map == null) {
			map = new ClusterMap(name);
			maps.put(name, map);
		}
		return map;
	}
}
