package jet.server.db.event;

import java.io.File;
import java.io.IOException;

import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;

/**
 * The listeners of the server to changes of the repository's records.
 */
public class RecordEventListenerManager {
	private static final RecordEventListenerManager activeInstance = new RecordEventListenerManager();

	private final VersionEventListener versionEventListener = new VersionEventListener() {
		public File get(String path) throws IOException, StorageException {
			return StorageEnv.getStorage().get(Storage.StorageRoot.HISTORY, path);
		}
	};

	private RecordEventListenerManager() {
	}

	public static RecordEventListenerManager getActiveInstance() {
		return activeInstance;
	}

	/** Fetches version files through the storage's history root. */
	public VersionEventListener getVersionEventListener() {
		return versionEventListener;
	}
}
