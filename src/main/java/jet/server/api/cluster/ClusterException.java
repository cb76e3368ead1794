package jet.server.api.cluster;

/**
 * A failure of the cluster layer.
 */
public class ClusterException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClusterException(String message) {
		super(message);
	}

	public ClusterException(Throwable cause) {
		super(cause);
	}
}
