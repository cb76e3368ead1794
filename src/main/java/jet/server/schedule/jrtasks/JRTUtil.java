package jet.server.schedule.jrtasks;

import com.jinfonet.api.objectmanager.CatalogKey;

import java.io.File;
import java.io.IOException;

import jet.server.api.exception.NoSuchUserException;
import jet.server.api.exception.UnknownResource;
import jet.server.api.http.HttpUtil;
import jet.server.intf.resource.Node;
import jet.server.intf.security.SecurityService;
import jet.server.jrc.JRRemoteResourceManager;
import jet.server.jrc.resource.FolderImpl;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrserver.JRResourceManager;
import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;
import jet.universe.JetUUniverse;

/**
 * Helpers of the report tasks.
 */
public class JRTUtil {
	private JRTUtil() {
	}

	/**
	 * Loads the catalog of the key from its file in the repository, read as userName. A user of
	 * the realm needs the right to read it; a name that is no realm user's is the server's own
	 * system user, which reads without a check.
	 */
	public static JetUUniverse getCatalog(CatalogKey key, String userName) throws Exception {
		JRResourceManager rm = (JRResourceManager) HttpUtil.getHttpRptServer().getResourceManager();
		String realPath;
		if (!isRealmUser(userName)) {
			JRRemoteResourceManager remote = (JRRemoteResourceManager) rm.getRptResourceManager();
			Node node = remote.getResourceTreeManager().findNode(key.getCatalogPath());
			if (!(node instanceof FolderImpl))
				throw new UnknownResource(key.getCatalogPath());
			realPath = ((FolderImpl) node).getRealPath();
		} else {
			realPath = rm.getRealPathOfNode(userName, key.getCatalogPath());
		}
		if (realPath == null)
			throw new UnknownResource(key.getCatalogPath());
		return new JetUUniverse(new File(realPath));
	}

	private static boolean isRealmUser(String userName) {
		SecurityService service = UserDataToolkit.getSecurityService();
		if (service == null || userName == null)
			return false;
		try {
			return service.getUser(userName) != null;
		} catch (NoSuchUserException e) {
			return false;
		}
	}

	/**
	 * Registers a file written into this member's history folder with the storage's HISTORY root,
	 * as a file this member holds; a file outside the history folder is left alone.
	 */
	public static void updateHistFile(String canonicalPath) throws IOException, StorageException {
		StorageEnv env = StorageEnv.getStorageEnv(StorageEnv.getThreadMember());
		String root = new File(env.getDiskDir(Storage.StorageRoot.HISTORY)).getCanonicalPath() + File.separator;
		String path = new File(canonicalPath).getCanonicalPath();
		if (!path.startsWith(root)) {
			return;
		}
		StorageEnv.getStorage().add(Storage.StorageRoot.HISTORY,
				env.relativeStoragePath(Storage.StorageRoot.HISTORY, path.substring(root.length()), 2),
				StorageEnv.getThreadMember(), new File(path).isDirectory());
	}
}
