package jet.server.jrc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.acl.Permission;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.api.CatalogVersionRecord;
import jet.server.api.LCVersionRecord;
import jet.server.api.PathInfo;
import jet.server.api.ReportVersionRecord;
import jet.server.api.ResultVersionRecord;
import jet.server.api.RptServerException;
import jet.server.api.VersionRecord;
import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoPrivilegeException;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.api.exception.NoSuchUserException;
import jet.server.api.exception.NodeExistsException;
import jet.server.api.exception.UnknownResource;
import jet.server.db.resource.FolderRecord;
import jet.server.db.resource.VersionNodeRecord;
import jet.server.intf.jrs.RemoteResourceManager;
import jet.server.intf.resource.Node;
import jet.server.intf.resource.ResourceInfo;
import jet.server.jrc.resource.CatalogInfoImpl;
import jet.server.jrc.resource.LCInfoImpl;
import jet.server.jrc.resource.ReportInfoImpl;
import jet.server.jrc.resource.ResultInfoImpl;
import jet.server.jrc.resource.VersionImpl;
import jet.server.jrc.version.VersionControllerImpl;
import jet.server.schedule.JRResultFiles;
import jet.server.schedule.jrtasks.JRTUtil;
import jet.server.intf.security.SecurityService;
import jet.server.intf.security.User;
import jet.server.jrc.resource.FolderImpl;
import jet.server.jrc.resource.PathInfoImpl;
import jet.server.jrc.resource.ResourceAliasManagerImpl;
import jet.server.jrc.resource.ResourceTreeManagerImpl;
import jet.server.jrc.security.JSPermissionImpl;
import jet.server.log.ServiceLogger;
import jet.server.resource.RptResourceManager;
import jet.server.util.MIMETypeTable;
import jet.server.util.ui.UITree;

/**
 * The repository of the admin server's active realm: its tree of folders and resources, kept in
 * the system database, and its files under the realm folder. A resource's file is copied into the
 * folder of its parent when it is added. Users other than administrators need READ to see a node
 * and WRITE to change it; a user the realm does not know (or a realm without a security service)
 * is let through only when the server does not need security. Requests that name no user take
 * it from jrs.uid of their properties.
 */
public class JRRemoteResourceManager implements RemoteResourceManager, RptResourceManager {
	/** Message of NoPrivilegeException: user {0} has no privilege on {1}. */
	public static final int NO_PRIVILEGE = 630013;

	private static final int ALL = 0, DIRS = 1, CATALOGS = 2, LCS = 3, REPORTS = 4, DASHBOARDS = 5, RESULTS = 6,
			IMAGES = 7, SUBPATHS_AND_CATALOGS = 8;
	private static final String[] FOLDER_KEYS = { "jrs.maxversion", "jrs.archive_new_version",
			"jrs.node_real_path", "jrs.enable_archive_policy", "jrs.node_share", "jrs.enable_dynamic_resource" };

	private final JRDataService dataService;
	private final ResourceTreeManagerImpl tree;
	private final MIMETypeTable mimeTypes = MIMETypeTable.getDefaultMIMETypeTable();
	private JRVersionService versionService;
	private ResourceAliasManagerImpl aliasManager;

	public JRRemoteResourceManager(JRDataService dataService) throws SQLException {
		this.dataService = dataService;
		this.tree = new ResourceTreeManagerImpl(dataService);
	}

	public RptResourceManager getRptResourceManager() {
		return this;
	}

	public ResourceTreeManagerImpl getResourceTreeManager() {
		return tree;
	}

	// ---------------------------------------------------------------- environment

	public String getMIMEType(String extension) {
		return mimeTypes.getMIMEType(extension);
	}

	public String[] getExtensions(String mediaType) {
		return mimeTypes.getExtensions(mediaType);
	}

	public String getRealm() {
		return dataService.getRealmName();
	}

	public String getRealmDir() {
		return ServerEnv.getRealmPath(getRealm());
	}

	/** The real path of the tree's root folder. */
	public String getRoot() {
		return tree.getRoot().getRealPath();
	}

	public String getHistDir() {
		return ServerEnv.getHistoryPath();
	}

	public String getHomePath() {
		return ServerEnv.homePath;
	}

	public String getFontPath() {
		return ServerEnv.getFontPath();
	}

	// ---------------------------------------------------------------- checks

	private Node node(String path) throws UnknownResource {
		Node node = tree.findNode(path);
		if (node == null) {
			throw new UnknownResource(path);
		}
		return node;
	}

	private FolderImpl folder(String path) throws UnknownResource {
		Node node = node(path);
		if (node.getNodeType() != 1) {
			throw new UnknownResource(path);
		}
		return (FolderImpl) node;
	}

	/** Whether uid holds perm on the node, as the class comment says. */
	private boolean permitted(String uid, Node node, Permission perm) {
		SecurityService service = tree.getSecurityService();
		if (service == null) {
			return !ServerEnv.needSecurity();
		}
		if (uid != null && service.isAdminUser(uid)) {
			return true;
		}
		try {
			User user = uid == null ? null : service.getUser(uid);
			if (user == null) {
				return !ServerEnv.needSecurity();
			}
			return tree.checkPermission(node, user, perm);
		} catch (NoSuchUserException e) {
			return !ServerEnv.needSecurity();
		}
	}

	private void check(String uid, Node node, Permission perm) throws NoPrivilegeException {
		if (!permitted(uid, node, perm)) {
			throw new NoPrivilegeException(NO_PRIVILEGE, new String[] { String.valueOf(uid), node.getAbsolutePath() },
					null);
		}
	}

	/** A node name holds no path separator and is not "." or "..". */
	private static void checkName(String name) throws UnknownResource {
		if (name == null || name.trim().length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
				|| name.equals(".") || name.equals("..")) {
			throw new UnknownResource(String.valueOf(name));
		}
	}

	private static String childPath(Node parent, String name) {
		String path = parent.getAbsolutePath();
		return (path.endsWith("/") ? path : path + "/") + name;
	}

	/** The folder on disk of a folder node: its real path, or the realm folder for none. */
	private String dirOf(FolderImpl folder) {
		String dir = folder.getRealPath();
		return dir == null ? getRealmDir() : dir;
	}

	// ---------------------------------------------------------------- browse

	public synchronized PathInfo getPathInfo(String uid, String path) throws RptServerException {
		try {
			Node node = node(path);
			check(uid, node, JSPermissionImpl.READ);
			return node.toPathInfo(uid);
		} catch (UnknownResource e) {
			throw new RptServerException(e);
		} catch (NoPrivilegeException e) {
			throw new RptServerException(e);
		}
	}

	/** The children of the folder at path that uid may read and that are of the kind, by name. */
	private synchronized Vector list(String uid, String path, int kind) throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.READ);
		Vector v = new Vector();
		if (!(node instanceof FolderImpl)) {
			return v;
		}
		Vector children = ((FolderImpl) node).getChildren();
		for (int i = 0; i < children.size(); i++) {
			Node child = (Node) children.elementAt(i);
			PathInfoImpl pi = (PathInfoImpl) child.toPathInfo(uid);
			if (accepts(pi, kind) && permitted(uid, child, JSPermissionImpl.READ)) {
				v.addElement(pi);
			}
		}
		Collections.sort(v, new Comparator() {
			public int compare(Object a, Object b) {
				return ((PathInfo) a).getName().compareToIgnoreCase(((PathInfo) b).getName());
			}
		});
		return v;
	}

	private static boolean accepts(PathInfoImpl pi, int kind) {
		switch (kind) {
		case DIRS:
			return pi.isDir();
		case CATALOGS:
			return pi.isCatalog();
		case LCS:
			return pi.isLC();
		case REPORTS:
			return pi.isReport();
		case DASHBOARDS:
			return pi.isDashboard();
		case RESULTS:
			return pi.isResult();
		case IMAGES:
			return pi.isImage();
		case SUBPATHS_AND_CATALOGS:
			return pi.isDir() || pi.isCatalog() || pi.isReport();
		default:
			return true;
		}
	}

	private Vector listOrFail(String uid, String path, int kind) throws RptServerException {
		try {
			return list(uid, path, kind);
		} catch (UnknownResource e) {
			throw new RptServerException(e);
		} catch (NoPrivilegeException e) {
			throw new RptServerException(e);
		}
	}

	public Vector getSubpathsAndCatalogs(String uid, String path) throws RptServerException {
		return listOrFail(uid, path, SUBPATHS_AND_CATALOGS);
	}

	public Vector getSubnodes(String uid, String path) throws RptServerException {
		return listOrFail(uid, path, ALL);
	}

	public Vector getCatalogsInPath(String uid, String path) throws RptServerException {
		return listOrFail(uid, path, CATALOGS);
	}

	public Vector getLCsInPath(String uid, String path) throws RptServerException {
		return listOrFail(uid, path, LCS);
	}

	/** The images in the folder of the catalog at path. */
	public synchronized Vector getImagesByCatalog(String uid, String path) throws NoPrivilegeException, UnknownResource {
		Node catalog = node(path);
		check(uid, catalog, JSPermissionImpl.READ);
		if (catalog.getParent() == null) {
			throw new UnknownResource(path);
		}
		return list(uid, catalog.getParent().getAbsolutePath(), IMAGES);
	}

	public Vector getReportsInPath(String uid, String path) throws NoPrivilegeException, UnknownResource {
		return list(uid, path, REPORTS);
	}

	public Vector getDashboardsInPath(String uid, String path) throws NoPrivilegeException, UnknownResource {
		return list(uid, path, DASHBOARDS);
	}

	public Vector getResultsInPath(String uid, String path) throws NoPrivilegeException, UnknownResource {
		return list(uid, path, RESULTS);
	}

	public Vector getFoldersInPath(String uid, String path) throws NoPrivilegeException, UnknownResource {
		return list(uid, path, DIRS);
	}

	/** The real path of the folder or resource at path, which uid must be able to read. */
	private synchronized String realPath(String uid, String path) throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.READ);
		return ((FolderImpl) node).getRealPath();
	}

	/**
	 * The file of a folder or resource as the servers open it: a folder's real path, and for a
	 * resource the file of its newest version in the history folder (its real path while it has
	 * no version).
	 */
	private synchronized String versionPath(String uid, String path) throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.READ);
		if (node.getNodeType() == 1 || versionService == null) {
			return ((FolderImpl) node).getRealPath();
		}
		int type = typeOf(node.getName());
		int handle = controller().getLatestVersionHandle(type, node.getID());
		if (handle < 0) {
			return ((FolderImpl) node).getRealPath();
		}
		return fileOf(controller().getVersion(type, node.getID(), handle));
	}

	/** The file of a version: its catalog, report or LC file, or a result's first file. */
	private String fileOf(ResourceInfo info) {
		if (info instanceof CatalogInfoImpl) {
			return ((CatalogInfoImpl) info).getCatalog();
		}
		if (info instanceof ReportInfoImpl) {
			return ((ReportInfoImpl) info).getReportFile();
		}
		if (info instanceof LCInfoImpl) {
			return ((LCInfoImpl) info).getLc();
		}
		ResultInfoImpl r = (ResultInfoImpl) info;
		JRResultFiles files = new JRResultFiles(histDir() + r.getResultFile(), r.getResultFormats(), 0, 0, 0, -1);
		Vector names = files.getResultFileNames();
		return names.isEmpty() ? null : (String) names.elementAt(0);
	}

	/** The file of the version numbered version of the resource at path (its own versions, then its results). */
	private synchronized String versionPath(String uid, String path, int version) throws NoPrivilegeException, UnknownResource {
		FolderImpl node = (FolderImpl) node(path);
		check(uid, node, JSPermissionImpl.READ);
		int own = typeOf(node.getName());
		Vector rows = tree.getVersions(node.getID());
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < rows.size(); i++) {
				VersionNodeRecord r = (VersionNodeRecord) rows.elementAt(i);
				int type = controller().getVersionType(r.getID());
				if (r.getVersionNumber() == version && (pass == 0 ? type == own : type == 3)) {
					return fileOf(controller().getVersion(type, node.getID(), r.getID()));
				}
			}
		}
		throw new UnknownResource(path + ":" + version);
	}

	public String getRealPath(String user, String path) throws Exception {
		return versionPath(user, path);
	}

	public String getRealPath(String user, String path, int version) throws Exception {
		return versionPath(user, path, version);
	}

	public String getRptRealPath(String user, String path) throws Exception {
		return versionPath(user, path);
	}

	public String getRptRealPath(String user, String path, int versionNum) throws Exception {
		return versionPath(user, path, versionNum);
	}

	/** The file of the subreport, given by its own path. */
	public String getRptRealPath(String user, String path, String subreport) throws Exception {
		return versionPath(user, subreport);
	}

	public String getRealPathOfNode(String user, String trueURI) throws NoPrivilegeException, UnknownResource {
		return realPath(user, trueURI);
	}

	public boolean isNodeExist(String nodePath, String bucket) {
		return tree.findNode(nodePath) != null;
	}

	/** The folders that uid may read, from the root down. */
	public synchronized UITree refreshFolders(String uid) {
		UITree t = new UITree(getRealm(), "/");
		addToTree(t, tree.getRoot(), uid, null, true);
		return t;
	}

	/** The folders and the resources whose names end with one of the filter's extensions (all for none). */
	public synchronized UITree getUiTree(String user, String[] filter) {
		UITree t = new UITree(getRealm(), "/");
		addToTree(t, tree.getRoot(), user, filter == null || filter.length == 0 ? null : filter, false);
		return t;
	}

	private void addToTree(UITree t, FolderImpl folder, String uid, String[] filter, boolean foldersOnly) {
		Vector children = folder.getChildren();
		Collections.sort(children, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Node) a).getName().compareToIgnoreCase(((Node) b).getName());
			}
		});
		for (int i = 0; i < children.size(); i++) {
			FolderImpl child = (FolderImpl) children.elementAt(i);
			boolean dir = child.getNodeType() == 1;
			if ((foldersOnly && !dir) || (!dir && filter != null && !PathInfoImpl.hasExt(child.getName(), filter))
					|| !permitted(uid, child, JSPermissionImpl.READ)) {
				continue;
			}
			UITree sub = new UITree(child.getName(), child.getAbsolutePath());
			t.addChild(sub);
			if (dir) {
				addToTree(sub, child, uid, filter, foldersOnly);
			}
		}
	}

	// ---------------------------------------------------------------- change

	public String addFolder(String whichRealm, String parentPath, Hashtable props)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		return createFolder(parentPath, (String) props.get("jrs.node_name"), whichRealm, props, null);
	}

	/**
	 * Adds the folder name under path, with its folder under the parent's on disk unless
	 * jrs.node_real_path names one; returns its path. perms, when given, are its own permissions.
	 */
	public synchronized String createFolder(String path, String name, String realm, Hashtable props, Hashtable[] perms)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		if (realm != null && !realm.equalsIgnoreCase(getRealm())) {
			throw new UnknownResource(realm);
		}
		FolderImpl node = newFolder(folder(path), name, props);
		if (perms != null) {
			writePermissions(node, perms);
		}
		return node.getAbsolutePath();
	}

	private FolderImpl newFolder(FolderImpl parent, String name, Hashtable props)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		String uid = (String) props.get("jrs.uid");
		check(uid, parent, JSPermissionImpl.WRITE);
		checkName(name);
		name = name.trim();
		if (parent.hasChild(name)) {
			throw new NodeExistsException(childPath(parent, name));
		}
		String realPath = (String) props.get("jrs.node_real_path");
		if (realPath == null) {
			realPath = new File(dirOf(parent), name).getPath();
		}
		new File(realPath).mkdirs();
		FolderRecord r = newRecord(name, (byte) 1, uid, props);
		return addNode(parent, r, props, realPath);
	}

	private static FolderRecord newRecord(String name, byte type, String uid, Hashtable props) {
		FolderRecord r = new FolderRecord();
		r.setName(name);
		r.setNodeType(type);
		r.setDescription((String) props.get("jrs.node_desc"));
		r.setCreatorName(uid);
		r.setOwnerName(uid);
		r.setCreateTime(new Date());
		return r;
	}

	/** Adds the node with the settings of props and the real path, and writes it. */
	private FolderImpl addNode(FolderImpl parent, FolderRecord r, Hashtable props, String realPath) {
		try {
			FolderImpl node = tree.addNode(parent, r);
			if (applySettings(node, props, realPath)) {
				tree.saveNode(node);
			}
			return node;
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot write the node " + childPath(parent, r.getName()), e);
		}
	}

	/** Sets the folder settings and the linked catalog given in props; realPath stays the real path unless props names one. */
	private static boolean applySettings(FolderImpl node, Hashtable props, String realPath) {
		boolean changed = false;
		boolean hasSettings = false;
		for (int i = 0; i < FOLDER_KEYS.length; i++) {
			hasSettings |= props.get(FOLDER_KEYS[i]) != null;
		}
		if (hasSettings) {
			Hashtable p = new Hashtable(props);
			if (p.get("jrs.node_real_path") == null && realPath != null) {
				p.put("jrs.node_real_path", realPath);
			}
			changed = node.setProperties(p);
		} else if (realPath != null && !realPath.equals(node.getRealPath())) {
			node.setRealPath(realPath);
			changed = true;
		}
		if (props.get("jrs.enable.linked.catalog") != null) {
			changed |= node.setDefaultLinkedCatalogProps(props);
		}
		return changed;
	}

	public VersionRecord addResource(String path, String name, Hashtable props, int memberId)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		return addResource(path, name, true, props, null, memberId);
	}

	public VersionRecord addResource(String path, String fileName, Hashtable props, Hashtable[] perms, int memberId)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		return addResource(path, fileName, true, props, perms, memberId);
	}

	/**
	 * Adds a resource to the folder at path from a local file: name is the file, or the node's
	 * name when jrs.node_real_path gives the file; jrs.node_name, when set, names the node. The
	 * file is copied into the folder's folder on disk and the resource gets its first version
	 * row. perms, when given, are its own permissions; without them a resource that may not
	 * inherit gets none of its own. Returns the version's record
	 * once versions are written; null until then.
	 */
	public synchronized VersionRecord addResource(String path, String name, boolean canInherit, Hashtable props,
			Hashtable[] perms, int memberId) throws NoPrivilegeException, NodeExistsException, UnknownResource {
		FolderImpl parent = folder(path);
		File src = new File(name);
		if (!src.isFile() && props.get("jrs.node_real_path") != null) {
			src = new File((String) props.get("jrs.node_real_path"));
		}
		String nodeName = props.get("jrs.node_name") != null ? (String) props.get("jrs.node_name") : new File(name).getName();
		Node existing = nodeName == null ? null : parent.getChild(nodeName.trim());
		if (existing != null && existing.getNodeType() != 1 && parent.isArchiveNewVersion() && versionService != null) {
			return addNewVersion((FolderImpl) existing, src, props);
		}
		FolderImpl node = addFile(parent, src, nodeName, props);
		if (perms != null || !canInherit) {
			writePermissions(node, perms == null ? new Hashtable[0] : perms);
		}
		Vector rows = tree.getVersions(node.getID());
		return versionService == null || rows.isEmpty() ? null : record((VersionNodeRecord) rows.lastElement(), (String) props.get("jrs.uid"));
	}

	/**
	 * A resource added again to a folder that archives new versions: its file is replaced and it
	 * gets the next version; the folder's maximum number of versions is kept.
	 */
	private VersionRecord addNewVersion(FolderImpl node, File src, Hashtable props) throws NoPrivilegeException, UnknownResource {
		String uid = (String) props.get("jrs.uid");
		check(uid, node, JSPermissionImpl.WRITE);
		if (!src.isFile()) {
			throw new UnknownResource(src.getPath());
		}
		File dest = new File(node.getRealPath());
		try {
			if (!dest.getCanonicalFile().equals(src.getCanonicalFile())) {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot copy " + src + " to " + dest, e);
		}
		VersionNodeRecord r = addFileVersion(node, src, uid, null, (String) props.get("jrs.node_desc"));
		int max = ((FolderImpl) node.getParent()).getMaxVersionAmount();
		if (max > 0) {
			controller().adjustVersions(node.getID(), typeOf(node.getName()), max);
		}
		return tree.getVersion(r.getID()) == null ? null : record(r, uid);
	}

	private FolderImpl addFile(FolderImpl parent, File src, String name, Hashtable props)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		String uid = (String) props.get("jrs.uid");
		check(uid, parent, JSPermissionImpl.WRITE);
		checkName(name);
		name = name.trim();
		if (parent.hasChild(name)) {
			throw new NodeExistsException(childPath(parent, name));
		}
		if (!src.isFile()) {
			throw new UnknownResource(src.getPath());
		}
		File dest = new File(dirOf(parent), name);
		try {
			dest.getParentFile().mkdirs();
			if (!dest.getCanonicalFile().equals(src.getCanonicalFile())) {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot copy " + src + " to " + dest, e);
		}
		Hashtable p = new Hashtable(props);
		p.remove("jrs.node_real_path");
		FolderImpl node = addNode(parent, newRecord(name, (byte) 2, uid, p), p, dest.getPath());
		if (versionService != null) {
			addFileVersion(node, dest, uid, null, (String) props.get("jrs.node_desc"));
			return node;
		}
		try {
			tree.addVersion(node, uid);
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot write the version of " + node.getAbsolutePath(), e);
		}
		return node;
	}

	public void addResourcesToFolder(String path, String libPart, String fromPath, boolean recursive, Hashtable props,
			Hashtable[] inheritedPerms) throws NoPrivilegeException, NodeExistsException, UnknownResource {
		addResourcesToFolder(path, libPart, fromPath, false, recursive, props, inheritedPerms);
	}

	/**
	 * Adds the files of the local folder fromPath to the folder at path, and with recursive its
	 * sub-folders as folders. Names already in a folder are left as they are. Returns the paths
	 * of the added resources, separated by ";".
	 */
	public synchronized String addResourcesToFolder(String path, String libPart, String fromPath,
			boolean withRelatedResources, boolean recursive, Hashtable props, Hashtable[] inheritedPerms)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		File from = new File(fromPath);
		if (!from.isDirectory()) {
			throw new UnknownResource(fromPath);
		}
		Hashtable p = new Hashtable(props);
		p.remove("jrs.node_name");
		p.remove("jrs.node_real_path");
		StringBuffer added = new StringBuffer();
		addAll(folder(path), from, recursive, p, added);
		return added.toString();
	}

	private void addAll(FolderImpl folder, File from, boolean recursive, Hashtable props, StringBuffer added)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		File[] files = from.listFiles();
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isFile() && !folder.hasChild(name)) {
				FolderImpl node = addFile(folder, files[i], name, props);
				added.append(added.length() > 0 ? ";" : "").append(node.getAbsolutePath());
			} else if (files[i].isDirectory() && recursive) {
				Node sub = folder.getChild(name);
				if (sub == null) {
					sub = newFolder(folder, name, props);
				}
				if (sub.getNodeType() == 1) {
					addAll((FolderImpl) sub, files[i], recursive, props, added);
				}
			}
		}
	}

	/**
	 * Renames and describes the node (jrs.node_name, jrs.node_desc) and sets its folder settings
	 * and linked catalog when props give them; perms, when given, become its own permissions.
	 */
	public synchronized void setNodeProperties(String uid, String path, Hashtable props, Hashtable[] perms)
			throws NoPrivilegeException, NodeExistsException, UnknownResource {
		if (CSUtil.getBoolean((String) props.get("jrs.is_alias"), false)) {
			renameAlias(uid, path, (String) props.get("jrs.node_name"));
			if (tree.findNode(path) == null) {
				return;
			}
		}
		FolderImpl node = (FolderImpl) node(path);
		check(uid, node, JSPermissionImpl.WRITE);
		String oldPath = node.getAbsolutePath();
		Hashtable p = new Hashtable(props);
		String newName = (String) p.get("jrs.node_name");
		if (node.isRoot() || CSUtil.getBoolean((String) p.get("jrs.is_alias"), false)) {
			p.remove("jrs.node_name");
		} else if (newName != null && newName.trim().length() > 0
				&& !newName.trim().equalsIgnoreCase(node.getName())) {
			checkName(newName);
			if (((FolderImpl) node.getParent()).hasChild(newName.trim())) {
				throw new NodeExistsException(childPath(node.getParent(), newName.trim()));
			}
		}
		boolean changed = node.setNodeProperties(p);
		changed |= applySettings(node, p, node.getRealPath());
		if (perms != null) {
			writePermissions(node, perms);
		}
		if (changed) {
			try {
				tree.saveNode(node);
			} catch (SQLException e) {
				ServiceLogger.logError(e);
				throw new IllegalStateException("cannot write the node " + path, e);
			}
			if (!oldPath.equals(node.getAbsolutePath())) {
				aliasManager.upgradeAbsolutePathForAlias(oldPath, node.getAbsolutePath());
				movePermissions(node, oldPath);
			}
		}
	}

	/** Moves the own permissions of the renamed node and of the nodes below it from their old paths. */
	private void movePermissions(FolderImpl node, String oldPath) {
		SecurityService service = security();
		if (service != null && node.getAclID() != -1) {
			try {
				service.setPermissions(node.getAbsolutePath(), node.getNodeType(),
						service.getPermissions(oldPath, node.getNodeType()));
				service.setPermissions(oldPath, node.getNodeType(), null);
			} catch (Exception e) {
				ServiceLogger.logError(e);
				throw new IllegalStateException("cannot move the permissions of " + oldPath, e);
			}
		}
		Vector children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			FolderImpl child = (FolderImpl) children.elementAt(i);
			movePermissions(child, oldPath + "/" + child.getName());
		}
	}

	/**
	 * Renames the alias at aliasPath, and the aliases below it, to newName in the same parent
	 * alias path.
	 */
	private void renameAlias(String uid, String aliasPath, String newName) throws NoPrivilegeException {
		if (newName == null || newName.trim().length() == 0) {
			return;
		}
		String[] folderAndName = CSUtil.getLogicalFolderAndName(aliasPath);
		if (!newName.trim().equals(folderAndName[1])) {
			aliasManager.upgradeAliasPath(aliasPath,
					ResourceAliasManagerImpl.contentPath(folderAndName[0], newName.trim()), uid);
		}
	}

	/**
	 * Names and describes the version (jrs.node_name, jrs.node_desc) of the resource at path and
	 * sets its expiry from jrs.expired_time; jrs.need_expire false takes the expiry away.
	 */
	public synchronized void setNodeProperties(String uid, String path, int versionID, Hashtable props,
			Hashtable[] perms) throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.WRITE);
		VersionNodeRecord v = tree.getVersion(versionID);
		if (v == null || v.getResourceID() != node.getID()) {
			throw new UnknownResource(path + ":" + versionID);
		}
		String name = (String) props.get("jrs.node_name");
		if (name != null && name.trim().length() > 0) {
			v.setName(name.trim());
		}
		if (props.get("jrs.node_desc") != null) {
			v.setDescription((String) props.get("jrs.node_desc"));
		}
		Object expiry = props.get("jrs.expired_time");
		if (expiry instanceof Date) {
			v.setExpiredTime(((Date) expiry).getTime());
		} else if (props.get("jrs.need_expire") != null && !CSUtil.getBoolean((String) props.get("jrs.need_expire"))) {
			v.setExpiredTime(0);
		}
		try {
			tree.saveVersion(v);
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot write the version " + versionID, e);
		}
	}

	/**
	 * Removes the node at path with its subtree, and their files when they are in the realm
	 * folder. The root stays.
	 */
	public synchronized void removeNode(String path, String whichLibPartition) throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		if (node.isRoot()) {
			throw new NoPrivilegeException(NO_PRIVILEGE, new String[] { "", "/" }, null);
		}
		String realPath = ((FolderImpl) node).getRealPath();
		removeVersionsOf((FolderImpl) node);
		try {
			tree.removeNode((FolderImpl) node);
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot remove the node " + path, e);
		}
		if (realPath != null) {
			File f = new File(realPath);
			try {
				if (f.getCanonicalPath().startsWith(new File(getRealmDir()).getCanonicalPath() + File.separator)) {
					delete(f);
				}
			} catch (IOException e) {
				ServiceLogger.logError(e);
			}
		}
	}

	/** Removes the versions of the node and its subtree, files and all, through the version service. */
	private void removeVersionsOf(FolderImpl node) {
		if (versionService == null) {
			return;
		}
		Vector children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			removeVersionsOf((FolderImpl) children.elementAt(i));
		}
		Vector rows = tree.getVersions(node.getID());
		for (int i = 0; i < rows.size(); i++) {
			controller().removeVersionByID(node.getID(), ((VersionNodeRecord) rows.elementAt(i)).getID());
		}
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	// ---------------------------------------------------------------- linked catalogs, custom fields

	/**
	 * The linked catalog of the nearest node, from the node at nodePath up, that links one and does
	 * not take its parent's; null when none does.
	 */
	public synchronized String getInheritedLinkedCatalog(String realm, String nodePath)
			throws NoPrivilegeException, UnknownResource {
		FolderImpl node = (FolderImpl) node(nodePath);
		while (node != null) {
			if (!node.isUseInherited() && node.isEnableLinkedCatalog() && node.getLinkedCatalog() != null
					&& node.getLinkedCatalog().length() > 0) {
				return node.getLinkedCatalog();
			}
			node = (FolderImpl) node.getParent();
		}
		return null;
	}

	/** Whether a node links the catalog at catalogNodePath. */
	public synchronized boolean isCatalogLinked(String realm, String catalogNodePath)
			throws NoPrivilegeException, UnknownResource {
		Node catalog = node(catalogNodePath);
		Vector all = tree.getAllNodes();
		for (int i = 0; i < all.size(); i++) {
			FolderImpl n = (FolderImpl) all.elementAt(i);
			if (n.isEnableLinkedCatalog() && n.getLinkedCatalog() != null
					&& catalog == tree.findNode(n.getLinkedCatalog())) {
				return true;
			}
		}
		return false;
	}

	public Vector getEnabledCustomFieldNames() {
		Vector v = new Vector();
		String names = ServerEnv.getCustomFieldNames();
		String[] parts = names == null ? new String[0] : names.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0) {
				v.addElement(parts[i].trim());
			}
		}
		return v;
	}

	// ---------------------------------------------------------------- users and permissions

	private SecurityService security() {
		return tree.getSecurityService();
	}

	public boolean isAdminUser(String uid) {
		SecurityService service = security();
		return service != null && uid != null && service.isAdminUser(uid);
	}

	public boolean checkPermission(String path, String uid, Permission perm) throws NoSuchUserException, UnknownResource {
		Node node = node(path);
		SecurityService service = security();
		if (service == null) {
			return !ServerEnv.needSecurity();
		}
		User user = service.getUser(uid);
		if (user == null) {
			throw new NoSuchUserException(uid);
		}
		return tree.checkPermission(node, user, perm);
	}

	/** A version's permission is its resource's. */
	public boolean checkPermission(String user, int versionId, String resNodePath, Permission perm)
			throws NoSuchUserException, UnknownResource {
		return checkPermission(resNodePath, user, perm);
	}

	/** The names of the realm's users for an administrator; none for anyone else. */
	public Vector getAllUsers(String uid) {
		SecurityService service = security();
		return service == null ? new Vector() : service.getAllUsers(uid);
	}

	private static void addNew(Vector to, Vector from) {
		for (int i = 0; from != null && i < from.size(); i++) {
			if (!to.contains(from.elementAt(i))) {
				to.addElement(from.elementAt(i));
			}
		}
	}

	public Vector getUsersByRole(String uid, String roleName) throws NoSuchRoleException {
		SecurityService service = security();
		return service == null ? new Vector() : service.getUsersNameByRole(roleName);
	}

	public Vector getAllRoles(String uid) {
		SecurityService service = security();
		return service == null ? new Vector() : service.getAllRoles(uid);
	}

	public Vector getRolesByUser(String uid, String userName) throws NoSuchUserException {
		SecurityService service = security();
		return service == null ? new Vector() : service.getRolesNameByUser(userName);
	}

	/** The roles of uid. */
	public Vector getReferRoles(String uid) throws NoSuchUserException {
		return getRolesByUser(uid, uid);
	}

	/** The groups of uid. */
	public Vector getReferGroups(String uid) throws NoSuchUserException {
		SecurityService service = security();
		return service == null ? new Vector() : service.getGroupsNameByUser(uid);
	}

	/** The users who share a role or a group with uid. */
	public Vector getReferUsers(String uid) throws NoSuchUserException {
		Vector v = new Vector();
		SecurityService service = security();
		if (service == null) {
			return v;
		}
		Vector roles = service.getRolesNameByUser(uid);
		for (int i = 0; roles != null && i < roles.size(); i++) {
			try {
				addNew(v, service.getUsersNameByRole((String) roles.elementAt(i)));
			} catch (NoSuchRoleException e) {
				ServiceLogger.logError(e, 4);
			}
		}
		Vector groups = service.getGroupsNameByUser(uid);
		for (int i = 0; groups != null && i < groups.size(); i++) {
			try {
				addNew(v, service.getUsersNameByGroup((String) groups.elementAt(i)));
			} catch (jet.server.api.exception.NoSuchGroupException e) {
				ServiceLogger.logError(e, 4);
			}
		}
		return v;
	}

	/**
	 * The node's own permissions: user, role and group name to permission code. The repository
	 * keeps one kind of permissions, on the node's type, whatever the aspect.
	 */
	public Hashtable[] getPermissions(String uid, String path, int aspect) throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.READ);
		return permissionsOf(node.getAclID() == -1 ? null : node);
	}

	/** The permissions the node inherits: those of the nearest node above it that has its own. */
	public Hashtable[] getInheritedPermissions(String uid, String path, int aspect)
			throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.READ);
		return permissionsOf(node.isRoot() ? null : tree.getAclNode(node.getParent()));
	}

	private Hashtable[] permissionsOf(Node node) {
		SecurityService service = security();
		if (node != null && service != null) {
			try {
				return service.getPermissions(node.getAbsolutePath(), node.getNodeType());
			} catch (JRCustomerException e) {
				ServiceLogger.logError(e);
			}
		}
		return new Hashtable[] { new Hashtable(), new Hashtable(), new Hashtable() };
	}

	/** Gives the node its own permissions; null takes them away, so that it inherits again. */
	public void setPermissions(String uid, String path, int aspect, Hashtable[] perms)
			throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.WRITE);
		writePermissions((FolderImpl) node, perms);
	}

	private synchronized void writePermissions(FolderImpl node, Hashtable[] perms) {
		SecurityService service = security();
		if (service == null) {
			return;
		}
		try {
			service.setPermissions(node.getAbsolutePath(), node.getNodeType(), perms);
			node.setAclID(perms == null ? -1 : node.getID());
			tree.saveNode(node);
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot write the permissions of " + node.getAbsolutePath(), e);
		}
	}

	/** Caches the aliases of a user who logs in: own, then those of roles, then of groups. */
	public void loadUserResAliasToMem(String uid) {
		aliasManager.loadUserAliasToMem(uid);
	}

	/** Drops the cached aliases of a user who logs out. */
	public void rmUserResAliasFromMem(String uid) {
		aliasManager.removeUserAliasFromMem(uid);
	}

	/** The realm's alias manager; the start sets it. */
	public void setResourceAliasManager(ResourceAliasManagerImpl aliasManager) {
		this.aliasManager = aliasManager;
	}

	// ---------------------------------------------------------------- versions and results

	/**
	 * The version service of the realm; versions are written once it is set. Versions it removes
	 * (past a limit, expired, with their catalog) lose their version rows here too.
	 */
	public synchronized void setVersionService(JRVersionService service) {
		this.versionService = service;
		if (service != null) {
			service.getVersionController().setRemovalListener(new VersionControllerImpl.RemovalListener() {
				public void versionRemoved(int resourceHandle, int versionHandle) {
					synchronized (JRRemoteResourceManager.this) {
						try {
							tree.removeVersionRow(versionHandle);
						} catch (SQLException e) {
							ServiceLogger.logError(e);
						}
					}
				}
			});
		}
	}

	public JRVersionService getVersionService() {
		return versionService;
	}

	private VersionControllerImpl controller() {
		if (versionService == null) {
			throw new IllegalStateException("the realm has no version service");
		}
		return versionService.getVersionController();
	}

	/** The version type of a resource's own versions: 1 catalog, 4 library component, 2 any other file. */
	static int typeOf(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(PathInfoImpl.CATALOG_EXT)) {
			return 1;
		}
		if (n.endsWith(PathInfoImpl.LC_EXT)) {
			return 4;
		}
		return 2;
	}

	private static ResourceInfo infoOf(int type, String file) {
		switch (type) {
		case 1:
			return new CatalogInfoImpl(file);
		case 4:
			return new LCInfoImpl(file);
		default:
			return new ReportInfoImpl(file);
		}
	}

	/** The archive folder of a folder node, relative to the history folder: the realm, then the path. */
	private String archiveRel(Node folder) {
		String rel = getRealm();
		String[] names = ResourceTreeManagerImpl.parsePath(folder.getAbsolutePath());
		for (int i = 0; i < names.length; i++) {
			rel += File.separator + names[i];
		}
		return rel;
	}

	/** The name without its extension, and the extension with its dot ("" for none). */
	private static String[] split(String name) {
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? new String[] { name, "" } : new String[] { name.substring(0, dot), name.substring(dot) };
	}

	private String histDir() {
		String h = getHistDir();
		return h.endsWith(File.separator) ? h : h + File.separator;
	}

	/** The next version number of the resource's versions of the type. */
	private int nextNumber(FolderImpl resource, int type) {
		int n = 0;
		Vector rows = tree.getVersions(resource.getID());
		for (int i = 0; i < rows.size(); i++) {
			VersionNodeRecord r = (VersionNodeRecord) rows.elementAt(i);
			if (controller().getVersionType(r.getID()) == type) {
				n = Math.max(n, r.getVersionNumber());
			}
		}
		return n + 1;
	}

	/**
	 * Adds the next version of the resource from src: the file is copied into the archive folder of
	 * the resource's folder as <name>_<number><ext>. Returns the version row.
	 */
	private VersionNodeRecord addFileVersion(FolderImpl resource, File src, String uid, String name, String desc) {
		int type = typeOf(resource.getName());
		int number = nextNumber(resource, type);
		String[] parts = split(resource.getName());
		String rel = archiveRel(resource.getParent()) + File.separator + parts[0] + "_" + number + parts[1];
		File dest = new File(histDir() + rel);
		try {
			dest.getParentFile().mkdirs();
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			updateHistFile(dest);
			int handle = controller().addVersion(infoOf(type, dest.getPath()), type, String.valueOf(resource.getID()));
			if (handle < 0) {
				throw new IllegalStateException("cannot write the version of " + resource.getAbsolutePath());
			}
			return tree.addVersion(resource, uid, handle, number, name, desc);
		} catch (IOException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot copy " + src + " to " + dest, e);
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot write the version of " + resource.getAbsolutePath(), e);
		}
	}

	private static void updateHistFile(File f) {
		try {
			JRTUtil.updateHistFile(f.getCanonicalPath());
		} catch (Throwable t) {
			ServiceLogger.logError(t, 3);
		}
	}

	/** The version node of the row, under its resource, with its entity. */
	private VersionImpl versionNode(VersionNodeRecord r) {
		Node resource = tree.getNodeByID(r.getResourceID());
		VersionControllerImpl c = controller();
		ResourceInfo entity = c.getVersion(c.getVersionType(r.getID()), r.getResourceID(), r.getID());
		if (resource == null || entity == null) {
			return null;
		}
		VersionImpl v = new VersionImpl(r);
		v.setParent(resource);
		v.setEntity(entity);
		return v;
	}

	private VersionRecord record(VersionNodeRecord r, String uid) {
		VersionImpl v = versionNode(r);
		return v == null ? null : v.toVersionRecord(tree, uid);
	}

	/** The records of the resource's versions of the type that uid may read, by version number. */
	private synchronized Vector versions(String uid, String path, int type) throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.READ);
		Vector rows = tree.getVersions(node.getID());
		Collections.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				return Integer.compare(((VersionNodeRecord) a).getVersionNumber(), ((VersionNodeRecord) b).getVersionNumber());
			}
		});
		Vector v = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			VersionNodeRecord r = (VersionNodeRecord) rows.elementAt(i);
			if (controller().getVersionType(r.getID()) == type) {
				VersionRecord rec = record(r, uid);
				if (rec != null) {
					v.addElement(rec);
				}
			}
		}
		return v;
	}

	/** The version row of that id, which must belong to the node at path when path is given. */
	private VersionNodeRecord versionRow(String path, int versionId) throws UnknownResource {
		VersionNodeRecord r = tree.getVersion(versionId);
		if (r == null || (path != null && r.getResourceID() != node(path).getID())) {
			throw new UnknownResource(path + ":" + versionId);
		}
		return r;
	}

	private synchronized VersionRecord version(String uid, String path, int versionId, int type)
			throws NoPrivilegeException, UnknownResource {
		Node node = node(path);
		check(uid, node, JSPermissionImpl.READ);
		VersionNodeRecord r = versionRow(path, versionId);
		if (type != 0 && controller().getVersionType(versionId) != type) {
			throw new UnknownResource(path + ":" + versionId);
		}
		VersionRecord rec = record(r, uid);
		if (rec == null) {
			throw new UnknownResource(path + ":" + versionId);
		}
		return rec;
	}

	public Vector getCatalogVersions(String uid, String path) throws NoPrivilegeException, UnknownResource {
		return versions(uid, path, 1);
	}

	public Vector getLCVersions(String uid, String path) throws NoPrivilegeException, UnknownResource {
		return versions(uid, path, 4);
	}

	public Vector getReportVersions(String uid, String path) throws NoPrivilegeException, UnknownResource {
		return versions(uid, path, 2);
	}

	/** The result versions of the report at path, oldest first. */
	public Vector getResultVersions(String uid, String path) throws NoPrivilegeException, UnknownResource {
		return versions(uid, path, 3);
	}

	/** The result versions of the report that hold a document: an rst, rsd or wst file. */
	public Vector getResultDocVersions(String uid, String path) throws NoPrivilegeException, UnknownResource {
		Vector all = versions(uid, path, 3);
		Vector v = new Vector();
		long docs = (1L << JRResultFiles.RST_FORMAT) | (1L << JRResultFiles.RSD_FORMAT) | (1L << JRResultFiles.WST_FORMAT);
		for (int i = 0; i < all.size(); i++) {
			ResultVersionRecord r = (ResultVersionRecord) all.elementAt(i);
			JRResultFiles files = (JRResultFiles) r.getAllResultFiles();
			if (files != null && (files.getResultFormats() & docs) != 0) {
				v.addElement(r);
			}
		}
		return v;
	}

	/** The result version whose version node id is nodeId. */
	public synchronized ResultVersionRecord getResultVersionByNodeID(String nodeId) throws NoPrivilegeException, UnknownResource {
		int id;
		try {
			id = Integer.parseInt(nodeId.trim());
		} catch (RuntimeException e) {
			throw new UnknownResource(String.valueOf(nodeId));
		}
		VersionNodeRecord r = tree.getVersion(id);
		if (r == null || controller().getVersionType(id) != 3) {
			throw new UnknownResource(nodeId);
		}
		return (ResultVersionRecord) record(r, null);
	}

	/** Keeps at most amount result versions of the report (0 for no limit); older ones go now. */
	public void setResultMaxVersionAmount(String uid, String path, int amount) throws NoPrivilegeException, UnknownResource {
		FolderImpl node;
		synchronized (this) {
			node = (FolderImpl) node(path);
			check(uid, node, JSPermissionImpl.WRITE);
			Hashtable p = new Hashtable();
			p.put("jrs.maxversion", String.valueOf(Math.max(0, amount)));
			p.put("jrs.enable_archive_policy", String.valueOf(amount > 0));
			p.put("jrs.archive_new_version", String.valueOf(!node.isEnableArchivePolicy() || node.isArchiveNewVersion()));
			if (node.getRealPath() != null) {
				p.put("jrs.node_real_path", node.getRealPath());
			}
			p.put("jrs.node_share", String.valueOf(node.isShared()));
			p.put("jrs.enable_dynamic_resource", String.valueOf(node.isEnableDynamicResource()));
			node.setProperties(p);
			try {
				tree.saveNode(node);
			} catch (SQLException e) {
				ServiceLogger.logError(e);
				throw new IllegalStateException("cannot write the node " + path, e);
			}
		}
		controller().adjustVersions(node.getID(), 3, amount);
	}

	public synchronized int getResultMaxVersionAmount(String uid, String path) throws NoPrivilegeException, UnknownResource {
		FolderImpl node = (FolderImpl) node(path);
		check(uid, node, JSPermissionImpl.READ);
		return node.getMaxVersionAmount();
	}

	/** The relative path of a file given absolute (under the history folder) or relative. */
	private String histRel(String file) {
		if (file == null) {
			return null;
		}
		String h = histDir();
		return file.startsWith(h) ? file.substring(h.length()) : file;
	}

	private static String withoutSuffix(String file) {
		String lower = file.toLowerCase();
		for (int i = 0; i < JRResultFiles.suffixs.length; i++) {
			if (lower.endsWith(JRResultFiles.suffixs[i])) {
				return file.substring(0, file.length() - JRResultFiles.suffixs[i].length());
			}
		}
		return file;
	}

	/** The format bits of the files prefix + suffix that are in the history folder. */
	private long formatsOnDisk(String prefixRel) {
		long bits = 0;
		for (int i = 0; i < JRResultFiles.suffixs.length; i++) {
			if (new File(histDir() + prefixRel + JRResultFiles.suffixs[i]).isFile()) {
				bits |= 1L << i;
			}
		}
		return bits;
	}

	/** Reads the expiry of props (jrs.expired_time as a Date, or ms) into the result. */
	private static void expiryOf(Map props, ResultInfoImpl info) {
		Object t = props.get("jrs.expired_time");
		Date time = t instanceof Date ? (Date) t : null;
		if (time == null && t instanceof String && ((String) t).trim().length() > 0) {
			try {
				time = new Date(Long.parseLong(((String) t).trim()));
			} catch (NumberFormatException e) {
				time = null;
			}
		}
		if (time != null) {
			info.setExpire(true);
			info.setExpireationTime(time);
			info.setExpireationMethod(CSUtil.parseInt((String) props.get("jrs.auto_delete_method"), 0));
		}
	}

	private int idOf(String path) {
		Node n = path == null ? null : tree.findNode(path);
		return n == null ? -1 : n.getID();
	}

	/** Adds the result version and keeps the report's limit; returns the row. */
	private VersionNodeRecord addResult(FolderImpl report, ResultInfoImpl info, String creator, String name, String desc) {
		VersionNodeRecord r;
		synchronized (this) {
			int number = nextNumber(report, 3);
			int handle = controller().addVersion(info, 3, String.valueOf(report.getID()));
			if (handle < 0) {
				throw new IllegalStateException("cannot write the result of " + report.getAbsolutePath());
			}
			try {
				r = tree.addVersion(report, creator, handle, number, name, desc);
				if (info.getExpire()) {
					r.setExpiredTime(info.getExpireationTime().getTime());
					tree.saveVersion(r);
				}
			} catch (SQLException e) {
				ServiceLogger.logError(e);
				throw new IllegalStateException("cannot write the result of " + report.getAbsolutePath(), e);
			}
		}
		if (report.getMaxVersionAmount() > 0) {
			controller().adjustVersions(report.getID(), 3, report.getMaxVersionAmount());
		}
		return r;
	}

	/**
	 * Adds a result whose files are already in the history folder to the report at path.
	 * jrs.result names them: their prefix, or one of them, absolute or relative to the history
	 * folder; jrs.result_type, when set, gives their format bits (else the files present say).
	 * jrs.catalog (the catalog's path), jrs.param_file, jrs.version_id (task id), jrs.launch_type,
	 * jrs.node_name, jrs.node_desc and jrs.expired_time are kept with it.
	 */
	public VersionRecord addResultInReport(String uid, String path, Hashtable props, int memberId)
			throws NoPrivilegeException, UnknownResource {
		FolderImpl report;
		ResultInfoImpl info = new ResultInfoImpl();
		synchronized (this) {
			report = (FolderImpl) node(path);
			check(uid, report, JSPermissionImpl.WRITE);
			if (report.getNodeType() == 1 || props.get("jrs.result") == null) {
				throw new UnknownResource(path);
			}
			String prefix = withoutSuffix(histRel((String) props.get("jrs.result")));
			long formats = CSUtil.parseInt((String) props.get("jrs.result_type"), 0);
			if (formats == 0) {
				formats = formatsOnDisk(prefix);
			}
			info.setResultFile(prefix);
			info.setResultFormats(formats);
			info.setReportResourceId(report.getID());
			info.setCatalogResourceId(idOf((String) props.get("jrs.catalog")));
			info.setParamFile(histRel((String) props.get("jrs.param_file")));
			info.setTaskId((String) props.get("jrs.version_id"));
			info.setLaunchType(CSUtil.parseInt((String) props.get("jrs.launch_type"), 0));
			expiryOf(props, info);
		}
		VersionNodeRecord r = addResult(report, info, uid, (String) props.get("jrs.node_name"),
				(String) props.get("jrs.node_desc"));
		synchronized (this) {
			return tree.getVersion(r.getID()) == null ? null : record(r, uid);
		}
	}

	/** Removes the version of that id, its files and its row; uid needs WRITE on its resource. */
	public void removeVersion(String uid, int versionId) throws NoPrivilegeException {
		VersionNodeRecord r;
		synchronized (this) {
			r = tree.getVersion(versionId);
			if (r == null) {
				return;
			}
			Node resource = tree.getNodeByID(r.getResourceID());
			if (resource != null) {
				check(uid, resource, JSPermissionImpl.WRITE);
			}
		}
		VersionControllerImpl c = controller();
		int type = c.getVersionType(versionId);
		if (type == 0 || !c.removeVersion(type, r.getResourceID(), versionId)) {
			synchronized (this) {
				try {
					tree.removeVersionRow(versionId);
				} catch (SQLException e) {
					ServiceLogger.logError(e);
				}
			}
		}
	}

	private void checkRealm(String realm) throws UnknownResource {
		if (realm != null && !realm.equalsIgnoreCase(getRealm())) {
			throw new UnknownResource(realm);
		}
	}

	/** The highest version number of the realm's resources (not of results); 0 for none. */
	public synchronized int getLatestVersinNumber(String realm) throws UnknownResource {
		checkRealm(realm);
		int n = 0;
		Vector all = tree.getAllVersions();
		for (int i = 0; i < all.size(); i++) {
			VersionNodeRecord r = (VersionNodeRecord) all.elementAt(i);
			if (controller().getVersionType(r.getID()) != 3) {
				n = Math.max(n, r.getVersionNumber());
			}
		}
		return n;
	}

	/** The number of the newest version of the resource at path; 0 for none. */
	public synchronized int getLatestVersinNumber(String realm, String path) throws UnknownResource {
		checkRealm(realm);
		FolderImpl node = (FolderImpl) node(path);
		return nextNumber(node, typeOf(node.getName())) - 1;
	}

	/**
	 * Names and describes the result version as setNodeProperties does, and sets its expiry:
	 * jrs.expired_time (a Date) with jrs.auto_delete_method, or none when jrs.need_expire is false.
	 */
	public void setResultVersionProperties(String uid, String nodePath, int versionID, Hashtable props)
			throws NoPrivilegeException, UnknownResource {
		setNodeProperties(uid, nodePath, versionID, props, null);
		Object t = props.get("jrs.expired_time");
		if (t instanceof Date) {
			controller().setExpiry(versionID, (Date) t, CSUtil.parseInt((String) props.get("jrs.auto_delete_method"), 0));
		} else if (props.get("jrs.need_expire") != null && !CSUtil.getBoolean((String) props.get("jrs.need_expire"))) {
			controller().setExpiry(versionID, null, 0);
		}
	}

	public CatalogVersionRecord getCatalogVersion(String uid, String path, int versionId)
			throws NoPrivilegeException, UnknownResource {
		return (CatalogVersionRecord) version(uid, path, versionId, 1);
	}

	/** The version of that id of the resource at path, whatever its type. */
	public VersionRecord getVersion(String uid, String path, int versionId) throws NoPrivilegeException, UnknownResource {
		return version(uid, path, versionId, 0);
	}

	public LCVersionRecord getLCVersion(String uid, String path, int versionId) throws NoPrivilegeException, UnknownResource {
		return (LCVersionRecord) version(uid, path, versionId, 4);
	}

	public ReportVersionRecord getReportVersion(String uid, String path, int versionId)
			throws NoPrivilegeException, UnknownResource {
		return (ReportVersionRecord) version(uid, path, versionId, 2);
	}

	public ResultVersionRecord getResultVersion(String uid, String path, int versionId)
			throws NoPrivilegeException, UnknownResource {
		return (ResultVersionRecord) version(uid, path, versionId, 3);
	}

	/** A result version of the report that holds a document (rst, rsd or wst). */
	public ResultVersionRecord getResultDocVersion(String uid, String path, int docVersionId)
			throws NoPrivilegeException, UnknownResource {
		Vector docs = getResultDocVersions(uid, path);
		for (int i = 0; i < docs.size(); i++) {
			ResultVersionRecord r = (ResultVersionRecord) docs.elementAt(i);
			if (String.valueOf(docVersionId).equals(r.getVersionID())) {
				return r;
			}
		}
		throw new UnknownResource(path + ":" + docVersionId);
	}

	/**
	 * The archive folder of path, relative to the history folder: a folder's own, and for a
	 * resource the folder of its results, <name>_<ext> in its folder's. A path the tree does not
	 * know is taken as a folder path under the realm.
	 */
	public synchronized String getArchivePath(String path) {
		Node node = tree.findNode(path);
		if (node == null) {
			String rel = getRealm();
			String[] names = ResourceTreeManagerImpl.parsePath(path);
			for (int i = 0; i < names.length; i++) {
				if (!names[i].equals("..") && !names[i].equals(".")) {
					rel += File.separator + names[i];
				}
			}
			return rel;
		}
		if (node.getNodeType() == 1) {
			return archiveRel(node);
		}
		String[] parts = split(node.getName());
		return archiveRel(node.getParent()) + File.separator + parts[0] + (parts[1].length() > 0 ? "_" + parts[1].substring(1) : "");
	}

	/** Deletes the archive folder of path with its files; false when there was none (or for the root). */
	public boolean deleteArchivePath(String path) {
		if (ResourceTreeManagerImpl.parsePath(path).length == 0) {
			return false;
		}
		File dir = new File(histDir() + getArchivePath(path));
		if (!dir.isDirectory()) {
			return false;
		}
		delete(dir);
		return !dir.exists();
	}

	/**
	 * Publishes a result file set as the next result version of the report at resNodePath. The
	 * files are those of rsltFolderPath (rsltFullPath's folder when null) named like rsltFullPath
	 * with any result format's suffix; they are copied into the report's archive folder as
	 * <name>_<number><suffix>, name being rsltTemplateName's (or the file's) without extension,
	 * the way JRResultFiles names them. rsltSysProperties may give jrs.catalog, jrs.param_file,
	 * jrs.version_id, jrs.launch_type and the expiry (jrs.expired_time).
	 */
	public void publishResultToVersion(String resNodePath, String rsltFullPath, String rsltTemplateName,
			String rsltComment, String rsltCreator, Properties rsltSysProperties, Properties rsltProperties,
			String rsltFolderPath, int memberId) throws NoPrivilegeException, UnknownResource {
		FolderImpl report;
		ResultInfoImpl info = new ResultInfoImpl();
		Properties sys = rsltSysProperties == null ? new Properties() : rsltSysProperties;
		synchronized (this) {
			report = (FolderImpl) node(resNodePath);
			check(rsltCreator, report, JSPermissionImpl.WRITE);
			if (report.getNodeType() == 1) {
				throw new UnknownResource(resNodePath);
			}
			File full = new File(rsltFullPath);
			File folder = rsltFolderPath == null ? full.getParentFile() : new File(rsltFolderPath);
			String base = withoutSuffix(full.getName());
			String name = rsltTemplateName == null || rsltTemplateName.trim().length() == 0 ? base
					: split(new File(rsltTemplateName.trim()).getName())[0];
			int number = nextNumber(report, 3);
			String prefix = getArchivePath(resNodePath) + File.separator + name + "_" + number;
			long formats = 0;
			for (int i = 0; i < JRResultFiles.suffixs.length; i++) {
				File src = new File(folder, base + JRResultFiles.suffixs[i]);
				if (!src.isFile()) {
					continue;
				}
				JRResultFiles rf = new JRResultFiles(histDir() + prefix, JRResultFiles.suffixs[i]);
				File dest = new File((String) rf.getResultFileNames().elementAt(0));
				try {
					dest.getParentFile().mkdirs();
					Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					ServiceLogger.logError(e);
					throw new IllegalStateException("cannot copy " + src + " to " + dest, e);
				}
				updateHistFile(dest);
				formats |= rf.getResultFormats();
			}
			if (formats == 0) {
				throw new UnknownResource(rsltFullPath);
			}
			String param = sys.getProperty("jrs.param_file");
			if (param != null && new File(param).isFile()) {
				File dest = new File(histDir() + prefix + ".param");
				try {
					Files.copy(new File(param).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
					updateHistFile(dest);
					param = prefix + ".param";
				} catch (IOException e) {
					ServiceLogger.logError(e);
				}
			}
			info.setResultFile(prefix);
			info.setResultFormats(formats);
			info.setReportResourceId(report.getID());
			info.setCatalogResourceId(idOf(sys.getProperty("jrs.catalog")));
			info.setParamFile(histRel(param));
			info.setTaskId(sys.getProperty("jrs.version_id"));
			info.setLaunchType(CSUtil.parseInt(sys.getProperty("jrs.launch_type"), 0));
			expiryOf(sys, info);
		}
		addResult(report, info, rsltCreator, rsltTemplateName, rsltComment);
	}

	/**
	 * Marks the format option (a JRResultFiles format index) of the result version as viewed by
	 * uid; userFullNodePath is not kept.
	 */
	public void setResultVersionViewed(String uid, String fullNodePath, int versionId, String userFullNodePath,
			int option) throws NoPrivilegeException, UnknownResource {
		synchronized (this) {
			Node node = node(fullNodePath);
			check(uid, node, JSPermissionImpl.READ);
			versionRow(fullNodePath, versionId);
		}
		if (!controller().setViewed(versionId, option)) {
			throw new UnknownResource(fullNodePath + ":" + versionId + ":" + option);
		}
	}
}
