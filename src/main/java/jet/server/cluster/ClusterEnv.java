package jet.server.cluster;

import jet.server.ServerEnv;
import jet.server.jrc.JRMember;

/**
 * The cluster as this server sees it: whether it is on, the local member and the cluster clock.
 */
public class ClusterEnv {
	private static JRMember member;

	private ClusterEnv() {
	}

	public static boolean isClusterEnabled() {
		return ServerEnv.isClusterEnabled();
	}

	/** The local member; with the cluster off, a member of id 0 on the local RMI host and port. */
	public static synchronized JRMember getMember() {
		if (member == null)
			member = new JRMember(0, ServerEnv.getLocalRMIHost(), ServerEnv.getRMIPort(), ServerEnv.getServerName());
		return member;
	}

	public static int getMemberID() {
		return getMember().getID();
	}

	/** Milliseconds on the cluster clock; the local clock when the cluster is off. */
	public static long getClusterTime() {
		return System.currentTimeMillis();
	}

	/** Forgets the local member, so that it is built again from the settings of the next start. */
	public static synchronized void reset() {
		member = null;
	}
}
