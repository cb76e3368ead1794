package jet.server.api.exception;

/**
 * No user of the realm has the name given.
 */
public class NoSuchUserException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchUserException(String name) {
		super(name);
	}
}
