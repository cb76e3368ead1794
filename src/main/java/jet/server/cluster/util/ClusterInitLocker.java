package jet.server.cluster.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Flags telling which named maps have been initialised, so that only the first user of a map
 * loads it.
 */
public class ClusterInitLocker {
	private static final Set inited = new HashSet();

	private ClusterInitLocker() {
	}

	public static boolean hasInited(String mapName) throws InterruptedException {
		synchronized (inited) {
			return inited.contains(mapName);
		}
	}

	public static void setInited(String mapName) {
		synchronized (inited) {
			inited.add(mapName);
		}
	}
}
