/*
 * The remote interface through which report servers use the admin server's repository of the
 * active realm. It covers MIME lookups, the server's folders, node and version listings, resource
 * and folder creation, users and roles, permissions, result versions and archive paths. Every
 * method declares RemoteException, or Exception, which covers it, as java.rmi.Remote requires of
 * remote methods. Most calls take the asking user and an absolute node path. Many return raw
 * Vectors or Hashtable arrays whose element types the signatures do not fix.
 */
package jet.server.intf.jrs;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.acl.Permission;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jet.server.api.CatalogVersionRecord;
import jet.server.api.LCVersionRecord;
import jet.server.api.PathInfo;
import jet.server.api.ReportVersionRecord;
import jet.server.api.ResultVersionRecord;
import jet.server.api.RptServerException;
import jet.server.api.VersionRecord;
import jet.server.api.exception.NoPrivilegeException;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.api.exception.NoSuchUserException;
import jet.server.api.exception.NodeExistsException;
import jet.server.api.exception.UnknownResource;
import jet.server.util.ui.UITree;

/**
 * The repository of the admin server's active realm, as the report servers reach it. Paths are
 * the nodes' absolute paths in the tree ("/Folder/report.cls"); uid is the user who asks.
 */
public interface RemoteResourceManager extends Remote {
	/**
	 * Looks up the MIME type of a file extension; getExtensions goes the other way and can return
	 * several extensions for one media type.
	 */
	String getMIMEType(String extension) throws RemoteException;

	String[] getExtensions(String mediaType) throws RemoteException;

	String getRealm() throws RemoteException;

	String getRealmDir() throws RemoteException;

	String getRoot() throws RemoteException;

	/**
	 * The history folder, the base of VersionInfoRecord.file and of the paths from getArchivePath.
	 */
	String getHistDir() throws RemoteException;

	/** The admin server's home folder, ending with a separator. */
	String getHomePath() throws RemoteException;

	/** The admin server's font folder, ending with a separator. */
	String getFontPath() throws RemoteException;

	/**
	 * The listing calls take the asking user and a folder path and declare RptServerException next
	 * to RemoteException.
	 */
	PathInfo getPathInfo(String uid, String path) throws RemoteException, RptServerException;

	Vector getSubpathsAndCatalogs(String uid, String path) throws RemoteException, RptServerException;

	Vector getSubnodes(String uid, String path) throws RemoteException, RptServerException;

	Vector getCatalogsInPath(String uid, String path) throws RemoteException, RptServerException;

	Vector getLCsInPath(String uid, String path) throws RemoteException, RptServerException;

	/**
	 * The getRealPath and getRptRealPath overloads declare plain Exception, so callers must catch
	 * Exception instead of the specific repository exceptions. The int argument selects a version.
	 */
	String getRealPath(String user, String path, int version) throws Exception;

	String getRealPath(String user, String path) throws Exception;

	String getRptRealPath(String user, String path) throws Exception;

	String getRptRealPath(String user, String path, int versionNum) throws Exception;

	/**
	 * This overload resolves the path of a subreport of the report at path.
	 */
	String getRptRealPath(String user, String path, String subreport) throws Exception;

	/**
	 * The following per-kind listings declare NoPrivilegeException and UnknownResource instead of
	 * RptServerException.
	 */
	Vector getImagesByCatalog(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	Vector getReportsInPath(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	Vector getDashboardsInPath(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	Vector getResultsInPath(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	Vector getFoldersInPath(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * These list the versions of one resource per kind; the getters further down return a single
	 * version by versionId.
	 */
	Vector getCatalogVersions(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	Vector getLCVersions(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	Vector getReportVersions(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	Vector getResultVersions(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	Vector getResultDocVersions(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * The node id is passed as a String here, while other calls take int ids.
	 */
	ResultVersionRecord getResultVersionByNodeID(String nodeId) throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * Sets the number of result versions to keep for the resource; getResultMaxVersionAmount reads
	 * it back.
	 */
	void setResultMaxVersionAmount(String uid, String path, int amount) throws RemoteException, NoPrivilegeException, UnknownResource;

	int getResultMaxVersionAmount(String uid, String path) throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * Takes no asking user, unlike most calls; the second argument names the library partition.
	 */
	void removeNode(String path, String whichLibPartition) throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * Three overloads: the second adds permission tables, and the third also adds canInherit. Each
	 * passes a member id and returns a VersionRecord.
	 */
	VersionRecord addResource(String path, String name, Hashtable props, int memberId)
			throws RemoteException, NoPrivilegeException, NodeExistsException, UnknownResource;

	VersionRecord addResource(String path, String fileName, Hashtable props, Hashtable[] perms, int memberId)
			throws RemoteException, NoPrivilegeException, NodeExistsException, UnknownResource;

	VersionRecord addResource(String path, String name, boolean canInherit, Hashtable props, Hashtable[] perms,
			int memberId) throws RemoteException, NoPrivilegeException, NodeExistsException, UnknownResource;

	/**
	 * addFolder takes the realm and parent path, and createFolder takes the name, realm and
	 * permissions separately; both return a String.
	 */
	String addFolder(String whichRealm, String parentPath, Hashtable props)
			throws RemoteException, NoPrivilegeException, NodeExistsException, UnknownResource;

	String createFolder(String path, String name, String realm, Hashtable props, Hashtable[] perms)
			throws RemoteException, NoPrivilegeException, NodeExistsException, UnknownResource;

	/**
	 * Two overloads: the second adds withRelatedResources and returns a String instead of void.
	 */
	void addResourcesToFolder(String path, String libPart, String fromPath, boolean recursive, Hashtable props,
			Hashtable[] inheritedPerms) throws RemoteException, NoPrivilegeException, NodeExistsException, UnknownResource;

	String addResourcesToFolder(String path, String libPart, String fromPath, boolean withRelatedResources,
			boolean recursive, Hashtable props, Hashtable[] inheritedPerms)
			throws RemoteException, NoPrivilegeException, NodeExistsException, UnknownResource;

	/**
	 * User and role queries; the role and user lookups declare NoSuchRoleException or
	 * NoSuchUserException.
	 */
	Vector getAllUsers(String uid) throws RemoteException;

	Vector getUsersByRole(String uid, String roleName) throws RemoteException, NoSuchRoleException;

	Vector getAllRoles(String uid) throws RemoteException;

	Vector getRolesByUser(String uid, String userName) throws RemoteException, NoSuchUserException;

	Vector getReferRoles(String uid) throws RemoteException, NoSuchUserException;

	Vector getReferGroups(String uid) throws RemoteException, NoSuchUserException;

	Vector getReferUsers(String uid) throws RemoteException, NoSuchUserException;

	/**
	 * Permissions travel as Hashtable arrays for one aspect; the same shape is passed to
	 * setPermissions and to the perms arguments of addResource and setNodeProperties.
	 */
	Hashtable[] getPermissions(String uid, String path, int aspect) throws RemoteException, NoPrivilegeException, UnknownResource;

	Hashtable[] getInheritedPermissions(String uid, String path, int aspect)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	void setPermissions(String uid, String path, int aspect, Hashtable[] perms)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * Adds a result under the report at path, with properties and a member id.
	 */
	VersionRecord addResultInReport(String uid, String path, Hashtable props, int memberId)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * Takes only a version id and no path.
	 */
	void removeVersion(String uid, int versionId) throws RemoteException, NoPrivilegeException;

	String getRealPathOfNode(String user, String trueURI) throws RemoteException, NoPrivilegeException, UnknownResource;

	/** The folder tree that uid may see. */
	UITree refreshFolders(String uid) throws RemoteException;

	/**
	 * Returns the tree filtered by the given array of strings.
	 */
	UITree getUiTree(String user, String[] filter) throws RemoteException;

	/**
	 * Two overloads: one takes only the realm, the other also a path.
	 */
	int getLatestVersinNumber(String realm) throws RemoteException, UnknownResource;

	int getLatestVersinNumber(String realm, String path) throws RemoteException, UnknownResource;

	/**
	 * Two overloads: the form with a versionID does not declare NodeExistsException.
	 */
	void setNodeProperties(String uid, String path, Hashtable props, Hashtable[] perms)
			throws RemoteException, NoPrivilegeException, NodeExistsException, UnknownResource;

	void setNodeProperties(String uid, String path, int versionID, Hashtable props, Hashtable[] perms)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	void setResultVersionProperties(String uid, String nodePath, int versionID, Hashtable props)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * Per-kind getters of one version by id; getResultDocVersion takes a document version id
	 * instead.
	 */
	CatalogVersionRecord getCatalogVersion(String uid, String path, int versionId)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	VersionRecord getVersion(String uid, String path, int versionId) throws RemoteException, NoPrivilegeException, UnknownResource;

	LCVersionRecord getLCVersion(String uid, String path, int versionId) throws RemoteException, NoPrivilegeException, UnknownResource;

	ReportVersionRecord getReportVersion(String uid, String path, int versionId)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	ResultVersionRecord getResultVersion(String uid, String path, int versionId)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	ResultVersionRecord getResultDocVersion(String uid, String path, int docVersionId)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	/** The archive folder of the path, relative to the history folder. */
	String getArchivePath(String path) throws RemoteException;

	/**
	 * Returns a boolean result instead of throwing on failure.
	 */
	boolean deleteArchivePath(String path) throws RemoteException;

	boolean isAdminUser(String uid) throws RemoteException;

	/**
	 * The two overloads order their arguments differently: this one takes the path before the
	 * user, the other the user first plus a version id.
	 */
	boolean checkPermission(String path, String uid, Permission perm) throws RemoteException, NoSuchUserException, UnknownResource;

	boolean checkPermission(String user, int versionId, String resNodePath, Permission perm)
			throws RemoteException, NoSuchUserException, UnknownResource;

	/**
	 * Publishes a result file with its template name, comment, creator, property sets and folder
	 * path into the versions of the resource at resNodePath.
	 */
	void publishResultToVersion(String resNodePath, String rsltFullPath, String rsltTemplateName, String rsltComment,
			String rsltCreator, Properties rsltSysProperties, Properties rsltProperties, String rsltFolderPath,
			int memberId) throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * The remote counterparts of ExResourceManager's alias calls, for a user logging in and out.
	 */
	void loadUserResAliasToMem(String uid) throws RemoteException;

	void rmUserResAliasFromMem(String uid) throws RemoteException;

	/**
	 * Same contract as in ExResourceManager, declared here with RemoteException.
	 */
	String getInheritedLinkedCatalog(String realm, String nodePath) throws RemoteException, NoPrivilegeException, UnknownResource;

	boolean isNodeExist(String nodePath, String bucket) throws RemoteException, RptServerException;

	boolean isCatalogLinked(String realm, String catalogNodePath) throws RemoteException, NoPrivilegeException, UnknownResource;

	/**
	 * Records that the result version was viewed; option is an int flag passed through.
	 */
	void setResultVersionViewed(String uid, String fullNodePath, int versionId, String userFullNodePath, int option)
			throws RemoteException, NoPrivilegeException, UnknownResource;

	/** The names of the custom fields that are turned on. */
	Vector getEnabledCustomFieldNames() throws RemoteException;
}
