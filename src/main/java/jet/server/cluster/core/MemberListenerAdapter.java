package jet.server.cluster.core;

/**
 * A MemberListener that does nothing; subclasses override what they need.
 */
public class MemberListenerAdapter implements MemberListener {
	public MemberListenerAdapter() {
	}

	public void viewAccepted(JRView newView) {
	}
}
