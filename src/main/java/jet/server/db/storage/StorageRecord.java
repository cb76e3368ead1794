package jet.server.db.storage;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A file or folder of the cluster's storage: its logical path and the ids (Integer) of the members
 * that hold a copy.
 */
public class StorageRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	private boolean directory;
	private long lastModified = System.currentTimeMillis();
	private final Set members = new CopyOnWriteArraySet();

	public StorageRecord() {
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/** The holders' ids; the set itself, changed in place by the callers. */
	public Set getMembers() {
		return members;
	}

	public String toString() {
		return "StorageRecord[" + path + (directory ? "/" : "") + ", members " + members + "]";
	}
}
