package jet.server.cluster.core;

/**
 * The subject of a cluster message; each topic has one transceiver on each member.
 */
public enum Topic {
	/** The built-in messages of the cluster (CoreTransceiver). */
	CORE,
	/** The replicated file store. */
	STORAGE,
	/** The shared maps (jet.server.cluster.blocks). */
	MAP
}
