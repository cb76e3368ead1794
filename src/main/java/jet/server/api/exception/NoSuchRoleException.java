package jet.server.api.exception;

/**
 * No role of the realm has the name given.
 */
public class NoSuchRoleException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchRoleException(String name) {
		super(name);
	}
}
