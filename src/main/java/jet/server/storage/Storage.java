package jet.server.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The server's file storage. A path is either logical, beginning with its root's path, or relative
 * to the root given.
 */
public interface Storage {
	/** The roots of the storage, each with the logical path its files begin with. */
	enum StorageRoot {
		REALM("/realm"), HISTORY("/history"), CRD_CACHE("/crdcache"), TEMP("/temp");

		private final String rootPath;

		StorageRoot(String rootPath) {
			this.rootPath = rootPath;
		}

		public String getRootPath() {
			return rootPath;
		}
	}

	/** Adds the file or folder src under the logical folder parent. */
	void add(String parent, File src) throws IOException, StorageException;

	/** Adds src at path under root; a null src registers the file already there. */
	void add(StorageRoot root, String path, File src) throws IOException, StorageException;

	/** Registers a file or folder at path that the member srcMember holds. */
	void add(StorageRoot root, String path, int srcMember, boolean isDirectory) throws IOException, StorageException;

	File get(String path) throws IOException, StorageException;

	/** The local file of path under root, fetched first when this server lacks it. */
	File get(StorageRoot root, String path) throws IOException, StorageException;

	void delete(String path) throws IOException, StorageException;

	void delete(StorageRoot root, String path) throws IOException, StorageException;

	/** The direct children of path under root, as StoragePathInfo. */
	ArrayList list(StorageRoot root, String path) throws StorageException;

	/** Everything under path, as StoragePathInfo. */
	ArrayList listAll(StorageRoot root, String path) throws StorageException;

	File map(String path) throws IOException, StorageException;

	/** Where path under root lies on this server's disk; "" gives the root's folder. */
	File map(StorageRoot root, String path) throws IOException, StorageException;

	boolean exists(String path) throws IOException, StorageException;

	boolean exists(StorageRoot root, String path) throws IOException, StorageException;

	/** Removes everything under root. */
	void cleanup(StorageRoot root) throws IOException, StorageException;
}
