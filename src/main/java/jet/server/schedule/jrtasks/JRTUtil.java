package jet.server.schedule.jrtasks;

import java.io.File;
import java.io.IOException;

import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;

/**
 * Helpers of the report tasks.
 */
public class JRTUtil {
	private JRTUtil() {
	}

	/**
	 * Registers a file written into the history folder with the storage's HISTORY root; a file
	 * outside the history folder is left alone.
	 */
	public static void updateHistFile(String canonicalPath) throws IOException, StorageException {
		Storage storage = StorageEnv.getStorage();
		String root = storage.map(Storage.StorageRoot.HISTORY, "").getCanonicalPath() + File.separator;
		String path = new File(canonicalPath).getCanonicalPath();
		if (!path.startsWith(root)) {
			return;
		}
		StorageEnv env = StorageEnv.getStorageEnv(StorageEnv.getThreadMember());
		storage.add(Storage.StorageRoot.HISTORY,
				env.relativeStoragePath(Storage.StorageRoot.HISTORY, path.substring(root.length()), 2), (File) null);
	}
}
