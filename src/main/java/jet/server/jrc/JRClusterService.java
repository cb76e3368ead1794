package jet.server.jrc;

import java.util.Iterator;

import jet.ReportEnv;
import jet.server.api.cluster.ClusterException;
import jet.server.api.cluster.Member;
import jet.server.cluster.ClusterEnv;
import jet.server.cluster.core.ClusterServer;

/**
 * Picks the member that runs a new report.
 */
public class JRClusterService {
	public JRClusterService() {
	}

	/** This server's member. */
	public Member getLocalMember() {
		return ClusterEnv.getMember();
	}

	/**
	 * The member to run a new report: the local member when the cluster is off; otherwise the
	 * member with the fewest pending reports among those with fewer than ReportEnv.getR(), or
	 * null when none has room.
	 */
	public Member getMember() throws ClusterException {
		if (!ClusterEnv.isClusterEnabled()) {
			return getLocalMember();
		}
		Member best = null;
		int bestPending = ReportEnv.getR();
		for (Iterator it = ClusterServer.getMemberService().getMembers().iterator(); it.hasNext();) {
			Member m = (Member) it.next();
			int pending = m instanceof JRReportMember ? ((JRReportMember) m).getPenddingReports() : 0;
			if (pending < bestPending) {
				best = m;
				bestPending = pending;
			}
		}
		return best;
	}
}
