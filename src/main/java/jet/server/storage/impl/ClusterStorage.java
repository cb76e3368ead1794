package jet.server.storage.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jet.server.api.cluster.ClusterException;
import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;
import jet.server.storage.UnavailableStorageException;
import jet.server.storage.util.StorageUtil;

/**
 * The storage of a cluster member over the storage transceiver: a file lies on the member's disk
 * under its root's folder and is recorded in the cluster, which copies it to other members. It is
 * also the RPC handler (Storage's class name) that StorageWrapper calls.
 */
public class ClusterStorage implements Storage {
	private final StorageTransceiver transceiver;

	public ClusterStorage(StorageTransceiver transceiver) {
		this.transceiver = transceiver;
	}

	/** The storage settings of this member, for the others. */
	public StorageEnv getStorageEnv() {
		return StorageEnv.getStorageEnv(StorageEnv.getThreadMember());
	}

	public void add(String parent, File src) throws IOException, StorageException {
		PATH p = PATH.parse(parent + "/" + src.getName());
		put(p, src);
	}

	public void add(StorageRoot root, String path, File src) throws IOException, StorageException {
		put(PATH.of(root, path), src);
	}

	/** Copies src (when given and elsewhere) to the path's file and records it as new content. */
	private void put(PATH p, File src) throws IOException, StorageException {
		File dest = p.getFile();
		if (src != null && !dest.getCanonicalFile().equals(src.getCanonicalFile())) {
			StorageUtil.delete(dest);
			StorageUtil.copy(src, dest);
		}
		if (!dest.exists())
			throw new UnavailableStorageException(p.getPath());
		try {
			transceiver.add(p, -1, dest.isDirectory());
		} catch (ClusterException e) {
			throw new StorageException(e);
		}
	}

	public void add(StorageRoot root, String path, int srcMember, boolean isDirectory) throws IOException,
			StorageException {
		try {
			transceiver.add(PATH.of(root, path), srcMember, isDirectory);
		} catch (ClusterException e) {
			throw new StorageException(e);
		}
	}

	public File get(String path) throws IOException, StorageException {
		return get(PATH.parse(path));
	}

	public File get(StorageRoot root, String path) throws IOException, StorageException {
		return get(PATH.of(root, path));
	}

	/** A file the cluster does not record is taken from this member's disk when it is there. */
	private File get(PATH p) throws IOException, StorageException {
		try {
			if (transceiver.get(p) || p.getFile().exists())
				return p.getFile();
		} catch (ClusterException e) {
			throw new StorageException(e);
		}
		throw new UnavailableStorageException(p.getPath());
	}

	public void delete(String path) throws IOException, StorageException {
		delete(PATH.parse(path));
	}

	public void delete(StorageRoot root, String path) throws IOException, StorageException {
		delete(PATH.of(root, path));
	}

	private void delete(PATH p) throws IOException, StorageException {
		if (!transceiver.exists(p)) {
			StorageUtil.delete(p.getFile());
			return;
		}
		try {
			transceiver.delete(p);
		} catch (ClusterException e) {
			throw new StorageException(e);
		}
	}

	public ArrayList list(StorageRoot root, String path) throws StorageException {
		return transceiver.list(PATH.of(root, path).getPath(), false);
	}

	public ArrayList listAll(StorageRoot root, String path) throws StorageException {
		return transceiver.list(PATH.of(root, path).getPath(), true);
	}

	public File map(String path) throws IOException, StorageException {
		return PATH.parse(path).getFile();
	}

	public File map(StorageRoot root, String path) throws IOException, StorageException {
		return PATH.of(root, path).getFile();
	}

	public boolean exists(String path) throws IOException, StorageException {
		return transceiver.exists(PATH.parse(path));
	}

	public boolean exists(StorageRoot root, String path) throws IOException, StorageException {
		return transceiver.exists(PATH.of(root, path));
	}

	public void cleanup(StorageRoot root) throws IOException, StorageException {
		try {
			transceiver.cleanup(root);
		} catch (ClusterException e) {
			throw new StorageException(e);
		}
	}
}
