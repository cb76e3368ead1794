/*
 * Checked exception for storage failures, made from either a message or a cause.
 */
package jet.server.storage;

/**
 * A failure of the storage.
 */
public class StorageException extends Exception {
	private static final long serialVersionUID = 1L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}
}
