/*
 * Keeps storage content as plain files on this server's disk, with one folder per storage root
 * taken from the StorageEnv. rootOf and underRoot split a logical path into a root and a path
 * relative to it, and map turns that pair into a File, which every operation then works on. Adding
 * copies the source tree unless it already is the target. Getting and existence checks look only
 * at the disk. Listings walk the folders and build StoragePathInfo entries whose paths are logical
 * again.
 */
package jet.server.storage.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;
import jet.server.storage.StoragePathInfo;
import jet.server.storage.UnavailableStorageException;

/**
 * The storage on this server's disk: each root is a folder, and a path is the file under it.
 */
public class DiskStorage implements Storage {
	private final StorageEnv env;

	public DiskStorage(StorageEnv env) {
		this.env = env;
	}

	/** The root of a logical path. */
	private static StorageRoot rootOf(String path) throws StorageException {
		// Picks the first root whose path equals the given path or is followed by '/' in it, so a
		// root "/a" does not claim "/ab/x".
		StorageRoot[] roots = StorageRoot.values();
		for (int i = 0; i < roots.length; i++) {
			String rp = roots[i].getRootPath();
			if (path.equals(rp) || path.startsWith(rp + "/"))
				return roots[i];
		}
		throw new StorageException("no storage root holds " + path);
	}

	/**
	 * Strips the root's path when present, then all leading slashes; a path without the root
	 * prefix counts as already relative. For example, with root path "/r", "/r/x/y" gives "x/y"
	 * and "/r" gives "".
	 */
	private static String underRoot(StorageRoot root, String path) {
		if (path.equals(root.getRootPath()) || path.startsWith(root.getRootPath() + "/"))
			path = path.substring(root.getRootPath().length());
		while (path.startsWith("/"))
			path = path.substring(1);
		return path;
	}

	public void add(String parent, File src) throws IOException, StorageException {
		StorageRoot root = rootOf(parent);
		String dir = underRoot(root, parent);
		// A parent that is the root itself gives an empty dir, so the name goes directly under the
		// root with no leading slash.
		add(root, dir.length() == 0 ? src.getName() : dir + "/" + src.getName(), src);
	}

	public void add(StorageRoot root, String path, File src) throws IOException, StorageException {
		File dest = map(root, path);
		// A null source means the file should already be in place, so only its presence is
		// checked.
		if (src == null) {
			if (!dest.exists())
				throw new UnavailableStorageException(root.getRootPath() + "/" + underRoot(root, path));
			return;
		}
		// Comparing canonical files skips the copy when source and target are the same file.
		if (!dest.getCanonicalFile().equals(src.getCanonicalFile()))
			copy(src, dest);
	}

	private static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			// Folders are copied recursively; files already in dest are replaced, but extra ones
			// stay.
			dest.mkdirs();
			File[] files = src.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				copy(files[i], new File(dest, files[i].getName()));
		} else {
			dest.getParentFile().mkdirs();
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** On one disk the file is already where the member put it. */
	public void add(StorageRoot root, String path, int srcMember, boolean isDirectory) throws IOException,
			StorageException {
		// The cast selects the File overload, so this only checks that the file already exists.
		add(root, path, (File) null);
	}

	public File get(String path) throws IOException, StorageException {
		StorageRoot root = rootOf(path);
		return get(root, underRoot(root, path));
	}

	public File get(StorageRoot root, String path) throws IOException, StorageException {
		File f = map(root, path);
		if (!f.exists())
			throw new UnavailableStorageException(root.getRootPath() + "/" + underRoot(root, path));
		return f;
	}

	public void delete(String path) throws IOException, StorageException {
		StorageRoot root = rootOf(path);
		delete(root, underRoot(root, path));
	}

	public void delete(StorageRoot root, String path) throws IOException, StorageException {
		delete(map(root, path));
	}

	private static void delete(File f) throws IOException {
		// Children go first because File.delete fails on a non-empty folder; a missing file is not
		// an error.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		if (f.exists() && !f.delete())
			throw new IOException("cannot delete " + f);
	}

	public ArrayList list(StorageRoot root, String path) throws StorageException {
		ArrayList list = new ArrayList();
		collect(root, underRoot(root, path), false, list);
		return list;
	}

	public ArrayList listAll(StorageRoot root, String path) throws StorageException {
		ArrayList list = new ArrayList();
		collect(root, underRoot(root, path), true, list);
		return list;
	}

	private void collect(StorageRoot root, String dir, boolean all, ArrayList list) {
		// A missing folder makes listFiles return null, which gives an empty listing.
		File[] files = new File(env.getDiskDir(root), dir).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// rel stays relative to the root so the recursion can pass it on; the stored path gets
			// the root path in front.
			String rel = dir.length() == 0 ? files[i].getName() : dir + "/" + files[i].getName();
			StoragePathInfo info = new StoragePathInfo();
			info.setPath(root.getRootPath() + "/" + rel);
			info.setIsDir(files[i].isDirectory());
			info.setLastModified(files[i].lastModified());
			list.add(info);
			if (all && files[i].isDirectory())
				collect(root, rel, true, list);
		}
	}

	public File map(String path) throws IOException, StorageException {
		StorageRoot root = rootOf(path);
		return map(root, underRoot(root, path));
	}

	public File map(StorageRoot root, String path) throws IOException, StorageException {
		String rel = underRoot(root, path);
		// An empty relative path maps to the root's folder itself.
		return rel.length() == 0 ? new File(env.getDiskDir(root)) : new File(env.getDiskDir(root), rel);
	}

	public boolean exists(String path) throws IOException, StorageException {
		return map(path).exists();
	}

	public boolean exists(StorageRoot root, String path) throws IOException, StorageException {
		return map(root, path).exists();
	}

	public void cleanup(StorageRoot root) throws IOException, StorageException {
		// Deletes everything inside the root's folder but keeps the folder.
		File[] files = map(root, "").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
	}
}
