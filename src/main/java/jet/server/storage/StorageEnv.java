package jet.server.storage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.api.RemoteFileService;
import jet.server.api.db.Database;
import jet.server.cluster.ClusterEnv;
import jet.server.cluster.ClusterRuntimeException;
import jet.server.cluster.core.ClusterServer;
import jet.server.jrc.JRMember;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.rmi.rpc.RpcParam;
import jet.server.storage.impl.ClusterStorage;
import jet.server.storage.impl.DiskStorage;
import jet.server.storage.impl.PATH;
import jet.server.storage.impl.StorageTransceiver;
import jet.server.storage.impl.StorageWrapper;

/**
 * The storage of the server's files and the folders that hold each root on a member's disk.
 */
public class StorageEnv implements Serializable {
	private static final long serialVersionUID = 1L;
	private static StorageEnv local;
	private static Storage storage;
	private static ClusterStorage clusterStorage;
	private static final Map remoteEnvs = new ConcurrentHashMap();
	private static RemoteFileService adminFiles;
	private static String adminHistDir;

	private final String[] diskDirs;
	private final String fileSeparator = File.separator;

	private StorageEnv(String[] diskDirs) {
		this.diskDirs = diskDirs;
	}

	/**
	 * The storage of this server: its own disk while the cluster is off (on a report node, history
	 * files it lacks are first copied from the admin server); in the cluster, the cluster's storage
	 * on a member that holds the shared memory, and on another member the storage of the default
	 * share-memory member over RPC.
	 */
	public static synchronized Storage getStorage() throws StorageException {
		if (storage == null) {
			if (clusterStorage == null)
				storage = adminFiles == null ? new DiskStorage(getStorageEnv(getThreadMember())) : nodeStorage();
			else if (ClusterEnv.isShareMemory())
				storage = clusterStorage;
			else {
				try {
					JRMember node = ClusterServer.getMemberService().getDefaultShareMemoryNode();
					storage = new StorageWrapper(RemoteObjectFactory.getRpcDispatcher(node.getHost(), node.getPort()));
				} catch (Exception e) {
					throw new StorageException(e);
				}
			}
		}
		return storage;
	}

	/**
	 * Starts the cluster's storage on this member (the cluster started) and makes it the RPC
	 * handler the other members call.
	 */
	public static synchronized void startup(Database db) throws Exception {
		StorageTransceiver transceiver = new StorageTransceiver(db);
		clusterStorage = new ClusterStorage(transceiver);
		RemoteObjectFactory.registerRpcHandler(StorageWrapper.handlerName, clusterStorage);
		storage = null;
	}

	/** Makes this server a report node that copies the history files it lacks from the admin server. */
	public static synchronized void setAdminFiles(RemoteFileService files, String histDir) {
		adminFiles = files;
		adminHistDir = histDir;
		storage = null;
	}

	private static Storage nodeStorage() {
		final RemoteFileService files = adminFiles;
		final String histDir = adminHistDir;
		return new DiskStorage(getStorageEnv(getThreadMember())) {
			public File get(Storage.StorageRoot root, String path) throws IOException, StorageException {
				File f = map(root, path);
				if (root == Storage.StorageRoot.HISTORY && !f.exists())
					files.copyFromRemote(PATH.replaceRootDiskPath(PATH.of(root, path), histDir, File.separator), f.getPath());
				return super.get(root, path);
			}
		};
	}

	/** Forgets the storage, so that the next start builds it from its own settings. */
	public static synchronized void reset() {
		storage = null;
		local = null;
		clusterStorage = null;
		remoteEnvs.clear();
		adminFiles = null;
		adminHistDir = null;
	}

	/**
	 * The number of members that keep a copy of a file of the root (storage.copies.<root>, else
	 * storage.copies): below 0 a percentage of the cluster, 0 every member.
	 */
	public static int getCopies(Storage.StorageRoot root) {
		int copies = CSUtil.parseInt(ClusterEnv.getSetting("storage.copies"), 2);
		return CSUtil.parseInt(ClusterEnv.getSetting("storage.copies." + root.name().toLowerCase()), copies);
	}

	/** The member the current thread works for. */
	public static int getThreadMember() {
		return ClusterEnv.getMemberID();
	}

	/** The storage settings of a member; another member's are asked of it once. */
	public static StorageEnv getStorageEnv(int memberId) {
		synchronized (StorageEnv.class) {
			if (local == null)
				local = new StorageEnv(new String[] { ServerEnv.realmsPath, ServerEnv.getHistoryPath(),
						ServerEnv.homePath + "crdcache" + File.separator, ServerEnv.getTempPath() });
			if (clusterStorage == null || memberId == ClusterEnv.getMemberID())
				return local;
		}
		Integer id = Integer.valueOf(memberId);
		StorageEnv env = (StorageEnv) remoteEnvs.get(id);
		if (env == null) {
			JRMember m = (JRMember) ClusterServer.getMemberService().getMemberById(memberId);
			if (m == null)
				throw new ClusterRuntimeException("StorageEnv:: no member " + memberId + " in the cluster");
			try {
				env = (StorageEnv) RemoteObjectFactory.getRpcDispatcher(m.getHost(), m.getPort()).call(
						new RpcParam(StorageWrapper.handlerName, "getStorageEnv"));
			} catch (Exception e) {
				throw new ClusterRuntimeException("StorageEnv:: no storage settings of member " + memberId + ": " + e);
			}
			remoteEnvs.put(id, env);
		}
		return env;
	}

	/** The folder that holds the root on the member's disk, ending with its separator. */
	public String getDiskDir(Storage.StorageRoot root) {
		return diskDirs[root.ordinal()];
	}

	public String getFileSeprator() {
		return fileSeparator;
	}

	/**
	 * The storage path, relative to the root, of a file given relative to the root's folder on
	 * disk with this member's separators. On one disk the third argument changes nothing.
	 */
	public String relativeStoragePath(Storage.StorageRoot root, String pathUnderRoot, int n) {
		return pathUnderRoot.replace(getFileSeprator(), "/");
	}
}
