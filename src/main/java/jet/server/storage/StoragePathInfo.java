/*
 * Serializable bean for one storage entry: its path, whether it is a folder, and its last-modified
 * time. It is filled through the setters after the no-argument constructor.
 */
package jet.server.storage;

import java.io.Serializable;

/**
 * A file or folder of the storage, with its '/'-separated path.
 */
public class StoragePathInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	private boolean dir;
	/**
	 * Milliseconds since the epoch, as File.lastModified reports it; 0 until set.
	 */
	private long lastModified;

	public StoragePathInfo() {
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDir() {
		return dir;
	}

	public void setIsDir(boolean dir) {
		this.dir = dir;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
