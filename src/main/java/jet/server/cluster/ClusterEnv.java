package jet.server.cluster;

import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.api.cluster.ClusterException;
import jet.server.jrc.JRMember;
import jet.server.jrc.JRReportMember;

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

	/**
	 * Reads the cluster settings before the channel starts; the local member is built anew from
	 * them.
	 */
	public static synchronized void init() throws ClusterException {
		if (!isClusterEnabled())
			throw new ClusterException("ClusterEnv:: the cluster is not enabled (cluster.enabled)");
		if (getSetting("cluster.initial_hosts").length() == 0)
			throw new ClusterException("ClusterEnv:: no cluster.initial_hosts set");
		member = null;
		getMember();
	}

	/**
	 * The local member; with the cluster off, a member of id 0 on the local RMI host and port;
	 * with it on, the id of cluster.member_id, or one made from the RMI host and port.
	 */
	public static synchronized JRMember getMember() {
		if (member == null) {
			String host = ServerEnv.getLocalRMIHost();
			int port = ServerEnv.getRMIPort();
			if (isClusterEnabled()) {
				int id = CSUtil.parseInt(getSetting("cluster.member_id"), -1);
				if (id < 0)
					id = (host + ":" + port).hashCode() & 0x7fffffff;
				member = new JRReportMember(id, host, port, ServerEnv.getServerName());
			} else {
				member = new JRMember(0, host, port, ServerEnv.getServerName());
			}
		}
		return member;
	}

	public static int getMemberID() {
		return getMember().getID();
	}

	/** Whether this member holds the shared maps' data for the others (cluster.share_memory). */
	public static boolean isShareMemory() {
		return !isClusterEnabled() || CSUtil.getBoolean(getSetting("cluster.share_memory"), true);
	}

	/** A cluster setting, blank when it is not set. */
	public static String getSetting(String key) {
		String v = ServerEnv.getInstallProps().getProperty(key);
		return v == null ? "" : v.trim();
	}

	/** Milliseconds on the cluster clock; the members run on one host's clock (loopback). */
	public static long getClusterTime() {
		return System.currentTimeMillis();
	}

	/** Forgets the local member, so that it is built again from the settings of the next start. */
	public static synchronized void reset() {
		member = null;
	}
}
