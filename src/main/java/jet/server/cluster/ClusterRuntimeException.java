package jet.server.cluster;

/**
 * A failure of the cluster layer where no checked exception can be thrown, e.g. a channel used
 * before its start or after its end.
 */
public class ClusterRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ClusterRuntimeException(String message) {
		super(message);
	}
}
