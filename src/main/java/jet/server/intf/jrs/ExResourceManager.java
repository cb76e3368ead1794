package jet.server.intf.jrs;

import java.util.Vector;

import jet.server.api.ResourceManager;
import jet.server.api.RptServerException;
import jet.server.api.exception.NoPrivilegeException;
import jet.server.api.exception.UnknownResource;

/**
 * The repository of the admin server as a report server uses it.
 */
public interface ExResourceManager extends ResourceManager {
	boolean isAdminUser(String uid);

	/** Loads the aliases of a user who logs in. */
	void loadUserResAliasToMem(String uid);

	/** Drops the aliases of a user who logs out. */
	void rmUserResAliasFromMem(String uid);

	/** The catalog linked to the node, or to the nearest folder above it that links one. */
	String getInheritedLinkedCatalog(String realm, String nodePath) throws NoPrivilegeException, UnknownResource;

	boolean isNodeExist(String nodePath, String bucket);

	/** The admin server's path of a file of this server's history folder. */
	String getRemoteHistFile(String filePath);

	/** The local file of a path under the history folder. */
	String getHistFile(String filePath);

	String getRemoteHistDir();

	/** This server's path of a file of the admin server. */
	String getLocalPath(String remote);

	Vector getEnabledCustomFieldNames();

	/** The folders, catalogs and reports under path, as PathInfo. */
	Vector getSubpathsAndCatalogs(String uid, String path) throws RptServerException;
}
