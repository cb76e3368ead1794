package jet.server.db.core.trans;

/**
 * A lock could not be taken.
 */
public class LockException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockException(String msg) {
		super(msg);
	}

	public LockException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
