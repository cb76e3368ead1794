package jet.server.cluster.core;

import java.util.Collection;
import java.util.List;

import jet.server.api.cluster.ClusterException;
import jet.server.api.cluster.Member;
import jet.server.jrc.JRMember;

/**
 * The members of the cluster as the local member sees them.
 */
public interface MemberService {
	/** Tells the listener of every new view. */
	void addMemberListener(MemberListener l) throws ClusterException;

	/** Whether the local member is the coordinator, the first of the view. */
	boolean isCoordinator();

	/** The member that holds the shared maps and answers the calls forwarded to it. */
	JRMember getDefaultShareMemoryNode() throws ClusterException;

	/** The JRMember objects of all shared-memory members. */
	List getShareMemoryNodes();

	/** Publishes the local member's count of pending reports. */
	void setPenddingReports(int count);

	/** The JRMember objects of the current view. */
	Collection getMembers() throws ClusterException;

	/** The member of that id (a JRReportMember), or null. */
	Member getMemberById(int id);
}
