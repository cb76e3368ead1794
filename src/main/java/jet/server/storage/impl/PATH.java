package jet.server.storage.impl;

import java.io.File;
import java.io.IOException;

import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;

/**
 * A logical path of the storage ("/realm/a/b.cat"): its root and the '/'-separated path under the
 * root, which lies under the root's folder on each member's disk.
 */
public class PATH {
	private final Storage.StorageRoot root;
	private final String rel;

	private PATH(Storage.StorageRoot root, String rel) {
		this.root = root;
		this.rel = rel;
	}

	/** The path of a logical path, which must begin with a root's path. */
	public static PATH parse(String logicalPath) throws IOException {
		String p = logicalPath.replace('\\', '/');
		Storage.StorageRoot[] roots = Storage.StorageRoot.values();
		for (int i = 0; i < roots.length; i++) {
			String rp = roots[i].getRootPath();
			if (p.equals(rp) || p.startsWith(rp + "/"))
				return of(roots[i], p.substring(rp.length()));
		}
		throw new IOException("no storage root holds " + logicalPath);
	}

	/** The path under root; a path that begins with the root's path is taken as logical. */
	public static PATH of(Storage.StorageRoot root, String path) {
		String p = path.replace('\\', '/');
		if (p.equals(root.getRootPath()) || p.startsWith(root.getRootPath() + "/"))
			p = p.substring(root.getRootPath().length());
		while (p.startsWith("/"))
			p = p.substring(1);
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return new PATH(root, p);
	}

	/** The logical path, the key of the storage records. */
	public String getPath() {
		return rel.length() == 0 ? root.getRootPath() : root.getRootPath() + "/" + rel;
	}

	public Storage.StorageRoot getRoot() {
		return root;
	}

	/** The file on this member's disk. */
	public File getFile() {
		StorageEnv env = StorageEnv.getStorageEnv(StorageEnv.getThreadMember());
		return new File(replaceRootDiskPath(this, env.getDiskDir(root), env.getFileSeprator()));
	}

	/** The path of the same file on a member whose folder of the root and separator are given. */
	public static String replaceRootDiskPath(PATH path, String diskDir, String fileSeparator) {
		if (path.rel.length() == 0)
			return diskDir;
		String dir = diskDir.endsWith(fileSeparator) ? diskDir : diskDir + fileSeparator;
		return dir + path.rel.replace("/", fileSeparator);
	}

	public String toString() {
		return getPath();
	}
}
