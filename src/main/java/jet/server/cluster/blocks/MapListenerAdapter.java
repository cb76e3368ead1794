package jet.server.cluster.blocks;

/**
 * A MapListener that does nothing; subclasses override what they need.
 */
public class MapListenerAdapter implements MapListener {
	public MapListenerAdapter() {
	}

	public void afterInit(String mapName, int size, int version) {
	}

	public void afterPut(String mapName, int size, Object key, Object newValue, Object oldValue, MapFlags flags) {
	}

	public void afterRemove(String mapName, int size, Object key, Object value, MapFlags flags) {
	}
}
