package jet.server.api.exception;

/**
 * No resource is at the path given.
 */
public class UnknownResource extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownResource(String path) {
		super(path);
	}
}
