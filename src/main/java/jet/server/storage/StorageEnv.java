package jet.server.storage;

import java.io.File;

import jet.server.ServerEnv;
import jet.server.cluster.ClusterEnv;
import jet.server.storage.impl.DiskStorage;

/**
 * The storage of the server's files and the folders that hold each root on a member's disk.
 */
public class StorageEnv {
	private static StorageEnv local;
	private static Storage storage;

	private final String[] diskDirs;

	private StorageEnv(String[] diskDirs) {
		this.diskDirs = diskDirs;
	}

	/** The storage of this server: its own disk while the cluster is off. */
	public static synchronized Storage getStorage() throws StorageException {
		if (storage == null)
			storage = new DiskStorage(getStorageEnv(getThreadMember()));
		return storage;
	}

	/** Forgets the storage, so that the next start builds it from its own settings. */
	public static synchronized void reset() {
		storage = null;
		local = null;
	}

	/** The member the current thread works for. */
	public static int getThreadMember() {
		return ClusterEnv.getMemberID();
	}

	/** The storage settings of a member. */
	public static synchronized StorageEnv getStorageEnv(int memberId) {
		if (local == null)
			local = new StorageEnv(new String[] { ServerEnv.realmsPath, ServerEnv.getHistoryPath(),
					ServerEnv.homePath + "crdcache" + File.separator, ServerEnv.getTempPath() });
		return local;
	}

	/** The folder that holds the root on the member's disk, ending with its separator. */
	public String getDiskDir(Storage.StorageRoot root) {
		return diskDirs[root.ordinal()];
	}

	public String getFileSeprator() {
		return File.separator;
	}

	/**
	 * The storage path, relative to the root, of a file given relative to the root's folder on
	 * disk with this member's separators. On one disk the third argument changes nothing.
	 */
	public String relativeStoragePath(Storage.StorageRoot root, String pathUnderRoot, int n) {
		return pathUnderRoot.replace(getFileSeprator(), "/");
	}
}
