package jet.server.storage;

/**
 * The storage of the server's files, shared by the members of a cluster.
 */
public class StorageEnv {
	private StorageEnv() {
	}

	/** The storage of this server. */
	public static Storage getStorage() throws StorageException {
		throw new UnsupportedOperationException("not written yet");
	}
}
