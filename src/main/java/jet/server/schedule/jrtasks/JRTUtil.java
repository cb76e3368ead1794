package jet.server.schedule.jrtasks;

import com.jinfonet.api.objectmanager.CatalogKey;

import java.io.File;

import jet.server.ServerEnv;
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
import jet.universe.JetUUniverse;

/**
 * Helpers of the server's tasks.
 */
public class JRTUtil {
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

	/** Registers a file written into the history folder with the storage's HISTORY root. */
	public static void updateHistFile(String canonicalPath) throws Exception {
		String histPath = new File(ServerEnv.getHistoryPath()).getCanonicalPath() + File.separator;
		if (!canonicalPath.startsWith(histPath))
			throw new IllegalArgumentException(canonicalPath + " is not in " + histPath);
		String path = StorageEnv.getStorageEnv(StorageEnv.getThreadMember()).relativeStoragePath(
				Storage.StorageRoot.HISTORY, canonicalPath.substring(histPath.length()), 0);
		StorageEnv.getStorage().add(Storage.StorageRoot.HISTORY, path, (File) null);
	}
}
