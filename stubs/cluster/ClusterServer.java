/*
 * Stand-in for the cluster's ClusterServer (src/main/java/jet/server/cluster/core/ClusterServer.java,
 * not in the build until the cluster issue writes JRChannel and the rest of the cluster core).
 * JRScheduleTaskManager calls getMemberService() with the cluster on only. The cluster issue
 * deletes this file and its line in the pom.
 */
package jet.server.cluster.core;

public class ClusterServer {
	private ClusterServer() {
	}

	public static MemberService getMemberService() {
		throw new UnsupportedOperationException("not written yet");
	}
}
