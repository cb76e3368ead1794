package jet.server.api.cluster;

/**
 * A report server taking part in the cluster.
 */
public interface Member {
	int getID();

	String getHost();

	/** The member's RMI port. */
	int getPort();
}
