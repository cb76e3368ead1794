package jet.server.db.event;

import java.io.File;
import java.io.IOException;

import jet.server.storage.StorageException;

/**
 * Told of the version files a server needs.
 */
public interface VersionEventListener {
	/** Makes the version file, given relative to the history folder, present on this server. */
	File get(String path) throws IOException, StorageException;
}
