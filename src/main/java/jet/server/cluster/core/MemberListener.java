package jet.server.cluster.core;

/**
 * Told of the changes of the cluster's members.
 */
public interface MemberListener {
	/** A new view of the cluster was accepted. */
	void viewAccepted(JRView newView);
}
