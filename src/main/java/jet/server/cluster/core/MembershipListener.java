package jet.server.cluster.core;

import jet.server.jrc.JRMember;

/**
 * Told of the group membership as the group channel sees it.
 */
public interface MembershipListener {
	/** A new view of the group. */
	void viewAccepted(JRView view);

	/** A member is suspected of having failed. */
	void suspect(JRMember member);
}
