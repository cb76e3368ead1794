package jet.server.api.exception;

/**
 * A node of that name is already in the folder.
 */
public class NodeExistsException extends Exception {
	private static final long serialVersionUID = 1L;

	public NodeExistsException(String path) {
		super(path);
	}
}
