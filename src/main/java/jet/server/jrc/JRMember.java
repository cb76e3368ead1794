package jet.server.jrc;

import java.io.Serializable;

import jet.server.api.cluster.Member;

/**
 * A report server of the cluster: its id, RMI host and port and name. Two members are equal when
 * their ids are.
 */
public class JRMember implements Member, Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String host;
	private final int port;
	private final String serverName;

	public JRMember(int id, String host, int port, String serverName) {
		this.id = id;
		this.host = host;
		this.port = port;
		this.serverName = serverName;
	}

	public int getID() {
		return id;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getServerName() {
		return serverName;
	}

	public boolean equals(Object o) {
		return o instanceof JRMember && ((JRMember) o).id == id;
	}

	public int hashCode() {
		return id;
	}

	public String toString() {
		return serverName + "(" + id + ")@" + host + ":" + port;
	}
}
