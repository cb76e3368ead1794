package jet.server.jrc;

import jet.server.api.cluster.Member;
import jet.server.cluster.ClusterEnv;

/**
 * The cluster as the server's parts use it.
 */
public class JRClusterService {
	public JRClusterService() {
	}

	/** This server's member. */
	public Member getLocalMember() {
		return ClusterEnv.getMember();
	}
}
