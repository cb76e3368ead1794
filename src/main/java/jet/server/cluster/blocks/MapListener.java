package jet.server.cluster.blocks;

/**
 * Told of every change of a shared map, on the member where the change is made and on the
 * members that hold the map.
 */
public interface MapListener {
	/** The map was (re)initialised; a version of 0 means new or lost contents. */
	void afterInit(String mapName, int size, int version);

	void afterPut(String mapName, int size, Object key, Object newValue, Object oldValue, MapFlags flags);

	/** value is null when nothing was stored under the key. */
	void afterRemove(String mapName, int size, Object key, Object value, MapFlags flags);
}
