package jet.server.cluster.blocks;

import java.util.HashMap;
import java.util.Map;

import jet.server.api.cluster.ClusterException;

/**
 * Hands out the shared maps: one map for each attribute, or for each realm and attribute, created
 * on first use.
 */
public class MapFactory {
	private static final Map maps = new HashMap();

	private MapFactory() {
	}

	public static ClusterMap getMap(MapAttr attr) throws ClusterException {
		return lookup(attr.name());
	}

	public static ClusterMap getMapForRealm(String realm, MapAttr attr) throws ClusterException {
		return lookup(realm + "." + attr.name());
	}

	private static synchronized ClusterMap lookup(String name) {
		ClusterMap map = (ClusterMap) maps.get(name);
		if (map == null) {
			map = new ClusterMap(name);
			maps.put(name, map);
		}
		return map;
	}
}
