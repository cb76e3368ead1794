package jet.server.storage;

/**
 * No server that holds the file could hand it over.
 */
public class UnavailableStorageException extends StorageException {
	private static final long serialVersionUID = 1L;

	public UnavailableStorageException(String path) {
		super("no copy of " + path + " can be had");
	}
}
