package jet.server.api.exception;

/**
 * No group of the realm has the name given.
 */
public class NoSuchGroupException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchGroupException(String name) {
		super(name);
	}
}
