/*
 * Adapts a remote resource manager to the local resource-manager interfaces. Most methods forward
 * one call to remoteManager; on ConnectException or ConnectIOException they log and call
 * ServerEnv.dealAdminServerCrash, on any other RemoteException they only log, and then return a
 * fallback of null, false or -1. The path methods turn a remote history path into a local one and,
 * for non-admin sessions outside shared directories, copy the files down through
 * remoteFileService. The constructor fixes the directories and remote manager, while the admin
 * flag, file service and session manager arrive later through setters, so those setters must run
 * before paths are resolved or users log in.
 */
package jet.server.jrserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.security.acl.Permission;
import java.sql.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jet.JException;
import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.api.CatalogVersionRecord;
import jet.server.api.LCVersionRecord;
import jet.server.api.PathInfo;
import jet.server.api.RemoteFileService;
import jet.server.api.ReportVersionRecord;
import jet.server.api.ResultVersionRecord;
import jet.server.api.RptServerException;
import jet.server.api.VersionRecord;
import jet.server.api.cluster.Member;
import jet.server.api.exception.NoPrivilegeException;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.api.exception.NoSuchUserException;
import jet.server.api.exception.NodeExistsException;
import jet.server.api.exception.UnknownResource;
import jet.server.api.http.HttpUtil;
import jet.server.cluster.ClusterEnv;
import jet.server.db.event.RecordEventListenerManager;
import jet.server.db.event.VersionEventListener;
import jet.server.intf.jrs.ExResourceManager;
import jet.server.intf.jrs.RemoteResourceManager;
import jet.server.jrc.JRRemoteResourceManager;
import jet.server.log.ServiceLogger;
import jet.server.resource.RptResourceManager;
import jet.server.schedule.JRResultFiles;
import jet.server.schedule.JRServerEnv;
import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;
import jet.server.storage.UnavailableStorageException;
import jet.server.util.ui.UITree;

public class JRResourceManager implements ExResourceManager, JRServerEnv {

	/**
	 * Target of every forwarding call; set only by the constructor and dereferenced without a null
	 * check, so it must be non-null.
	 */
	private RemoteResourceManager remoteManager = null;

	/**
	 * Copies remote files to local paths. It stays null until setAdminRemotefs runs, and while
	 * null the copying branches of path resolution return null instead of a path.
	 */
	private RemoteFileService remoteFileService = null;

	/**
	 * Local temp directory from the constructor; getTempDir may swap it for the cluster-shared
	 * one.
	 */
	private String tempDir = null;
	
	/**
	 * Local history root. It is the prefix stripped from or prepended to paths in
	 * getRemoteHistFile, getHistFile, getLocalPath and getArchivePath, and it is used with no
	 * separator normalisation, so a joined path is only well formed if the root or the relative
	 * part carries the separator.
	 */
	private String histDir = null;
	
	/**
	 * When true, path resolution hands back remote paths and skips every copy.
	 */
	private boolean admin = false;

	/**
	 * Optional; the alias login and logout hooks touch it only when it is set.
	 */
	private JRUserSessionManager userSessionManager = null;

	/**
	 * Makes no remote call; admin stays false and the file service stays null until their setters
	 * run.
	 */
	public JRResourceManager(String tempDir, String histDir, RemoteResourceManager remoteManager) {
		this.tempDir = tempDir;
		this.histDir = histDir;
		this.remoteManager = remoteManager;
	}
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
	public boolean isAdmin() {
		return admin;
	}
	/**
	 * Enables the copy branches of resolveRealPath and getRptRealPath, plus copyRemoteStyleFiles.
	 */
	public void setAdminRemotefs(RemoteFileService remoteFileService) {
		this.remoteFileService = remoteFileService;
	}

	/**
	 * The catch order matters because both connection exceptions subclass RemoteException, and
	 * Java rejects a subclass catch placed after its superclass. Connection failures trigger
	 * admin-server crash handling, while other remote errors are only logged, and both end in a
	 * null result.
	 */
	public String getMIMEType(String extension) {
		try {
			return remoteManager.getMIMEType(extension);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Same forwarding pattern; null when the remote call fails.
	 */
	public String[] getExtensions(String mediaType) {
		try {
			return remoteManager.getExtensions(mediaType);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Null on remote failure. getSchedulePath concatenates this value into its path.
	 */
	public String getRealm() {
		try {
			return remoteManager.getRealm();
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Same remote call as getRealmPath.
	 */
	public String getRealmDir() {
		try {
			return remoteManager.getRealmDir();
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Returns null when the remote lookup fails, so callers that chain isDynamic or isShared onto
	 * the result depend on a successful call.
	 */
	public PathInfo getPathInfo(
		String uid,
		String path)
		throws RptServerException {

		try {
			return remoteManager.getPathInfo(uid, path);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Delegates to getFoldersInPath, so it returns folders only. Any exception, including
	 * NoPrivilegeException and UnknownResource, is rethrown wrapped in RptServerException. The
	 * result is the same as getFileSysDirsInPath.
	 */
	public Vector getSubpaths(
		String uid,
		String path)
		throws RptServerException {

		try {
			return getFoldersInPath(uid, path);
		} catch (Exception e) {
			throw new RptServerException(e);
		}
	}
	
	/**
	 * Null on remote failure; the remote side decides what is listed.
	 */
	public Vector getSubpathsAndCatalogs(	String uid,	String path) throws RptServerException {
		
		try {
			return remoteManager.getSubpathsAndCatalogs(uid, path);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Returns PathInfo entries; getFileSysFilesInPath filters this list.
	 */
	public Vector getSubnodes(
		String uid,
		String path)
		throws RptServerException {
		
		try {
			return remoteManager.getSubnodes(uid, path);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Same folder lookup and exception wrapping as getSubpaths.
	 */
	public Vector getFileSysDirsInPath(
		String uid,
		String path)
		throws RptServerException {

		try {
			return getFoldersInPath(uid, path);
		} catch (Exception e) {
			throw new RptServerException(e);
		}
	}

	public Vector getCatalogsInPath(
		String uid,
		String path)
		throws RptServerException {
		
		try {
			return remoteManager.getCatalogsInPath(uid, path);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	public Vector getLCsInPath(
		String uid,
		String path)
		throws RptServerException {
		
		try {
			return remoteManager.getLCsInPath(uid, path);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Keeps only the non-directory entries of getSubnodes, in their original order. For example,
	 * [dirA, f1.cat, f2.rpt] becomes [f1.cat, f2.rpt]. A null from getSubnodes, meaning a remote
	 * failure, is passed through as null rather than an empty Vector.
	 */
	public Vector getFileSysFilesInPath(
		String uid,
		String path)
		throws RptServerException {

		Vector v = getSubnodes(uid, path);
		if (v == null)
			return null;

		Vector v1 = new Vector();
		int size = v.size();
		for (int i = 0; i < size; i++) {
			PathInfo pathInfo = (PathInfo) v.elementAt(i);
			if (!pathInfo.isDir()) {
				v1.addElement(pathInfo);
			}
		}

		return v1;
	}

	public Vector getReports(
		String uid,
		String path)
		throws RptServerException {

		// Takes the parent folder of path: "/a/b.cls" gives "/a", and "/b.cls" gives "" and then
		// "/". Path must contain "/", since lastIndexOf returning -1 makes substring throw before
		// the try is reached.
		String rpt = path.substring(0, path.lastIndexOf("/"));
		if (rpt == null || rpt.length() == 0) {
			rpt = "/";
		}

		try {
			// Lists the reports of the whole parent folder, not only the named node; failures are
			// wrapped in RptServerException.
			return getReportsInPath(uid, rpt);
		} catch (Exception e) {
			throw new RptServerException(e);
		}
	}

	/**
	 * Null on remote failure.
	 */
	public String getRoot() {
		try {
			return remoteManager.getRoot();
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * @see ResourceManager#getTempDir()
	 */
	public String getTempDir() {
		// The cluster-shared temp directory, when enabled, takes precedence over the constructor
		// value.
		String dir = tempDir;
		if(ServerEnv.isSharedTempDir()) {
			//使用集群模式共享目录
			dir = ServerEnv.getSharedTempDir();
		}
		
		// Adds exactly one trailing separator, so "/tmp" becomes "/tmp/" and "/tmp/" is left
		// alone. A null directory is returned as null.
		if(dir!=null && !dir.endsWith(CSUtil.fileSep)) {
			dir+=CSUtil.fileSep;
		}
		
		return dir;
	}

	/**
	 * @see ResourceManager#getHistDir()
	 */
	public String getHistDir() {
		// Returned as configured, without the trailing-separator normalisation that getTempDir and
		// getHomePath apply.
		return histDir;
	}
		
		
	/**
	 * @see ExResourceManager#getRemoteHistFile(String)
	 */
	public String getRemoteHistFile(String filePath) {
		// Maps a local history path to the remote history root by removing the local prefix and
		// prepending the remote one. With histDir "/l/h/", "/l/h/r1/a.rst" becomes "r1/a.rst" and
		// then remoteHist + "r1/a.rst". A path not under histDir is appended unchanged. Null when
		// the remote root cannot be read.
		try {
			if (filePath.startsWith(histDir)) {
				filePath = filePath.substring(histDir.length());
			}
			return remoteManager.getHistDir() + filePath;
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * @see ExResourceManager#getHistFile(String)
	 */
	public String getHistFile(String filePath) {
		// Strips the local history prefix, resolves the rest against the storage HISTORY root and
		// returns the canonical path of that file.
		try {
			if (filePath.startsWith(histDir)) {
				filePath = filePath.substring(histDir.length());
			}
			Storage storage = StorageEnv.getStorage();
			File file = storage.get(Storage.StorageRoot.HISTORY, filePath);
			
			return file.getCanonicalPath();
			
		} catch (IOException e) {
			//取典范路径出错时，返回原路径
			if(filePath.startsWith(histDir)){
				// When the catch runs, filePath has already lost a leading histDir, so this check
				// usually fails and the fallback below rebuilds histDir plus the relative part.
				return filePath;
			}else{
				return histDir + filePath;
			}
		} catch (UnavailableStorageException e) {
			// An unavailable store is logged by message at level 3; both storage failures end in a
			// null result.
			ServiceLogger.logError(e.getMessage(), 3);
		} catch (StorageException e) {
			ServiceLogger.logError(e);
			}
		return null;
	}

	/**
	 * The admin server's home path; compare getHomePath, which reads the local configuration.
	 */
	public String getAdminHomePath() {
		try {
			return remoteManager.getHomePath();
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * Same remote call as getRealmDir.
	 */
	public String getRealmPath() {
		try {
			return remoteManager.getRealmDir();
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}
	
	/**
	 * @see ExResourceManager#getRemoteHistDir()
	 */
	public String getRemoteHistDir() {
		// Remote history root; resolveRealPath strips its length from remote paths.
		try {
			return remoteManager.getHistDir();
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * @see ExResourceManager#getLocalPath(String)
	 */
	public String getLocalPath(String remote) {
		// Converts a remote path into a path under the local history root. Unlike most methods
		// here, every remote failure returns at once, because the prefix below is needed.
		String remoteHistDir = null;
		try {
			remoteHistDir = remoteManager.getHistDir();
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
			return null;
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
			return null;
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
			return null;
		}
		String relative = remote;
		
		if (remote.startsWith(remoteHistDir)) {
			relative = remote.substring(remoteHistDir.length());
		} else {
			// Any other path loses everything up to and including its first separator, so "x/y/z"
			// becomes "y/z". With no separator, indexOf returns -1 and the +1 keeps the whole
			// string.
			int index = relative.indexOf(CSUtil.fileSep);
			relative = relative.substring(index + 1);
		}
		
		return getHistDir() + relative;
	}

	/**
	* @see ResourceManager#getRealPath(String, String, int)
	* @param user the qualified name of the user which is invoking this method
	* @param path the reference of the content object, i.e. \a/\b.cat
	* @param version the version of the content
	* @return the real path of the content
	* @exception Exception if an error occurred
	*/
	public String getRealPath(String user, String path, int version) throws Exception {
		// Resolves the versioned remote path first, then reads the node's dynamic flag. Only
		// dynamic nodes consult the shared flag, and that flag is read from the parent folder,
		// derived as in getReports, which needs path to contain "/".
		String remotePath = remoteManager.getRealPath(user, path, version);

		boolean shared = false;
		boolean isDynamic = getPathInfo(user, path).isDynamic();
		if(isDynamic) {
			String tempPath = path.substring(0, path.lastIndexOf("/"));
			if (tempPath == null || tempPath.length() == 0) {
				tempPath = "/";
			}
			shared = getPathInfo(user, tempPath).isShared();
		}
		return resolveRealPath(remotePath, isDynamic, shared);
	}
	
	public String getURLForCatalogReferedFile(String user, String remotePath, String fileName, int version){
		// Swaps the last component of remotePath for fileName: "/h/a/b.cat" with "img.png" gives
		// "/h/a/img.png". remotePath must contain File.separator, or substring(0, -1) throws.
		String filePath = remotePath.substring(0, remotePath.lastIndexOf(File.separator));
		String separator = "";
		// Adds a separator only when the folder part does not already end with one.
		if(!filePath.endsWith(File.separator)){
			separator = File.separator;
		}
		
		filePath = filePath + separator + fileName;
		
		StringBuffer url = new StringBuffer();
		// Builds the send-file URL with jrs.file and jrs.uid query parameters, whose values are
		// appended verbatim.
		url.append(ServerEnv.getJSPWebAppName("jsp.webapp.sendfile"));
		url.append("?").append("jrs.file").append("=").append(filePath);
		url.append("&").append("jrs.uid").append("=").append(user);
		
		return url.toString();
	}

	public String checkRealPath(String realPath) throws Exception {
		// Treats the given path as a static, unshared node. It is therefore fetched through the
		// version listener and follows the admin and copy rules of resolveRealPath.
		return resolveRealPath(realPath, false, false);
	}

	/**
	 * Decides which path a caller should open. Order: a static node is fetched first, then a
	 * non-admin .cat triggers the style and font copy, then admin sessions get the remote path.
	 * Next, a static node under a shared history directory gets its local path without copying,
	 * and a dynamic node in a shared folder gets the remote path. Otherwise the file is copied
	 * locally when a file service exists, and null is returned when it does not.
	 */
	private String resolveRealPath(String remotePath, boolean isDynamic, boolean isShared) throws Exception {
		if(!isDynamic) {
			// 非按需生成时，先通过版本事件监听器获取文件
			String relativePath = remotePath.substring(getRemoteHistDir().length());
			VersionEventListener listener = RecordEventListenerManager.getActiveInstance().getVersionEventListener();
	        try {
	            listener.get(relativePath);
	        } catch (IOException e) {
	            throw new JException("get file " + relativePath + " failed. " + e);
	        } catch (StorageException e) {
	            throw new JException("get file " + relativePath + " failed. " + e);
	        }
		}

		// The suffix test is case-sensitive, so only lower-case ".cat" counts as a catalog.
		boolean hasStyleFile = remotePath.endsWith(".cat");
		// 如果不是管理员用户登录，就拷贝远程的样式文件和字体文件到本地
			if(!isAdmin() && hasStyleFile) {
				// Runs before the admin and shared-directory checks, so every non-admin catalog
				// request copies the style and font files, even when the path returned later is
				// remote or shared.
				copyRemoteStyleFiles();
			}           
		if(isAdmin()){
			// 如果登录用户是管理员，就直接返回远程路径
			return remotePath;
		}
		
		boolean sharedHistDir = ServerEnv.isSharedHistDir();
		if (!isDynamic) {
			//如果是共享目录则返回本地路径
			if (sharedHistDir) {
				// Under a shared history directory the local path already reaches the same files,
				// so nothing is copied.
				return getLocalPath(remotePath);
			}
		} else {
			//如果是按需生成，并且目录设置为共享目录，返回远程路径
			if (isShared) {
				return remotePath;
			}
		}
		
		//远程文件系统不存在，返回null
		if(remoteFileService == null) return null;
		
		String localPath = getLocalPath(remotePath);
		
		if (hasStyleFile) {
			//拷贝cat所在目录下所有的文件
			String folderPath = remotePath.substring(0, remotePath.lastIndexOf(File.separator)
				+ 1);
			String filePath = folderPath + "*.*";
			String localFilePath = getLocalPath(filePath);
			remoteFileService.copyFromRemote(filePath, localFilePath);
		} else {
			// 拷贝远程文件到本地
			remoteFileService.copyFromRemote(remotePath, localPath);
		}
		return localPath;
	}
	
	/**
	* @see ResourceManager#getRealPath(String, String)
	* @param user the qualified name of the user which is invoking this method
	* @param path the reference of the content object, i.e. \a/\b.cat
	* @return the real path of the content
	* @exception Exception if an error occurred
	*/
	public String getRealPath(String user, String path) throws Exception {
		// Unversioned form of the method above. It reads PathInfo once and returns a directory's
		// remote path immediately, without any fetch, copy or style handling.
		String remotePath = remoteManager.getRealPath(user, path);

		PathInfo pathInfo = getPathInfo(user,path);
		
		boolean shared = false;
		boolean isDynamic = pathInfo.isDynamic();
		if(pathInfo.isDir()) {
			return remotePath;
		}
		if(isDynamic) {
			String tempPath = path.substring(0, path.lastIndexOf("/"));
			if (tempPath == null || tempPath.length() == 0) {
				tempPath = "/";
			}
			
			shared = getPathInfo(user, tempPath).isShared();
		}
		
		return resolveRealPath(remotePath, isDynamic, shared);
	}

	/**
	 * 从远程拷贝样式文件和字体文件到本地
	 * @exception Exception if an error occurred
	 */
	private void copyRemoteStyleFiles() throws Exception {
		
		// Without a file service nothing is copied and the method returns silently.
		if(remoteFileService == null) return;
		
		// The remote home path is used as returned, while getHomePath already ends in a separator.
		// Both sides then add the style folder and a separator, and the two glob copies move the
		// *_stl.xsd and *.css files.
		String remoteStylePath = remoteManager.getHomePath()
			+ ServerEnv.getStyleFolder()
			+ File.separator;
		String localStylePath = getHomePath()
			+ ServerEnv.getStyleFolder()
			+ File.separator;
		String filePath = "*_stl.xsd";
		remoteFileService.copyFromRemote(
			remoteStylePath + filePath,
			localStylePath + filePath);

		filePath = "*.css";
		remoteFileService.copyFromRemote(
			remoteStylePath + filePath,
			localStylePath + filePath);

		//拷贝字体文件
		remoteStylePath = remoteManager.getFontPath();
		// The font directories are joined to the "*.*" pattern with no separator added, so both
		// must already end with one.
		localStylePath= ServerEnv.getFontPath();
		filePath = "*.*";
		remoteFileService.copyFromRemote(
			remoteStylePath + filePath,
			localStylePath + filePath);
	}
	
	public String getRptRealPath(String user, String path) throws Exception {
		// Copies only the report file, not its folder.
		return getRptRealPath(user, path, false);
	}
	public String getRptRealPath(String user, String path, boolean needStyleFiles) throws Exception {
		// Unlike resolveRealPath, the shared-directory checks come before the admin check, there
		// is no version-listener fetch and no style or font copy. A static report in a shared
		// history directory gets its local path, and a dynamic report in a shared parent folder
		// gets its remote path, even for admin sessions.
		String remotePath = remoteManager.getRptRealPath(user, path);

		boolean sharedHistDir = ServerEnv.isSharedHistDir();
		if (!getPathInfo(user, path).isDynamic()) {
			//如果目录设置为共享目录，返回本地路径
			if (sharedHistDir) {
					return getLocalPath(remotePath);
			}
		} else {
			// Parent folder of the report, derived as in getReports; the dynamic branch needs path
			// to contain "/".
			String tempPath = path.substring(0, path.lastIndexOf("/"));
			if (tempPath == null || tempPath.length() == 0) {
				tempPath = "/";
			}
			//如果是按需生成，并且目录设置为共享目录，返回远程路径
			if (getPathInfo(user, tempPath).isShared()) {
						return remotePath;
			}
			
		}

		//如果登录用户是管理员用户，就直接返回远程路径
		if(isAdmin()){
			return remotePath;
		}

		//远程文件系统不存在，返回null
		if(remoteFileService == null) return null;
		
		String localPath = getLocalPath(remotePath);
		// With needStyleFiles, the whole report folder is copied as "*.*" instead of the single
		// file, while the returned value stays the report's own local path.
		if(needStyleFiles) {
			//拷贝所在目录下所有的文件
			String folderPath = remotePath.substring(0, remotePath.lastIndexOf(File.separator)
					+ 1);
			String filePath = folderPath + "*.*";
			
			String localFilePath = getLocalPath(filePath);
			remoteFileService.copyFromRemote(filePath, localFilePath);
		}else {
			// 拷贝远程文件到本地
			remoteFileService.copyFromRemote(remotePath, localPath);
		}
		return localPath;
	}
	
	/**
	* @see ResourceManager#getRptRealPath(String, String, String)
	* @param user the qualified name of the user which is invoking this method
	* @param path the reference of the content object, i.e. \a/\b.cat
	* @return the real path of the content
	* @exception Exception if an error occurred
	*/
	public String getRptRealPath(String user, String path, String subreport) throws Exception {
		// Subreport lookup without copying the surrounding folder.
		return getRptRealPath(user, path, subreport, false);
	}

	public String getRptRealPath(String user, String path, int versionNum) throws Exception {
		// Versioned report lookup, with the same shared and admin order as getRptRealPath(user,
		// path, needStyleFiles).
		String remotePath = remoteManager.getRptRealPath(user, path, versionNum);

		boolean sharedHistDir = ServerEnv.isSharedHistDir();
		if(!getPathInfo(user, path).isDynamic()) {
			//如果目录设置为共享目录，返回本地路径
			if (sharedHistDir) {
						return getLocalPath(remotePath);
			}
		}else {
			String tempPath = path.substring(0, path.lastIndexOf("/"));
			if (tempPath == null || tempPath.length() == 0) {
				tempPath = "/";
			}
			//如果是按需生成，并且设置为共享目录，返回远程路径
			if (getPathInfo( user,tempPath).isShared()) {
						return remotePath;
			}
		}
			
		//如果登录用户是管理员用户，就直接返回远程路径
		if(isAdmin()){
			return remotePath;
		}

		//远程文件系统不存在，返回null
		if(remoteFileService == null) return null;

		String filePath = remotePath.substring(0, remotePath.lastIndexOf(File.separator)
			+ 1);
		filePath = filePath + "*.*";
		
		String localFilePath = getLocalPath(filePath);
		remoteFileService.copyFromRemote(filePath, localFilePath);
				
		return getLocalPath(remotePath);
	}
	public String getRptRealPath(String user, String path, String subreport, boolean needStyleFiles) throws Exception {
		// The remote path comes from the subreport lookup, and the dynamic flag comes from the
		// main report path.
		String remotePath = remoteManager.getRptRealPath(user, path, subreport);

		boolean sharedHistDir = ServerEnv.isSharedHistDir();
		if (!getPathInfo(user, path).isDynamic()) {
			//如果目录设置为共享目录，返回本地路径
			if (sharedHistDir) {
					return getLocalPath(remotePath);
			}
		} else {
			// The shared-folder check uses the subreport's parent folder, not the main report's,
			// so subreport must contain "/".
			String tempPath = subreport.substring(0, subreport.lastIndexOf("/"));
			if (tempPath == null || tempPath.length() == 0) {
				tempPath = "/";
			}
			//如果是按需生成，并且设置为共享目录，返回远程路径
			if (getPathInfo( user,tempPath).isShared()) {
						return remotePath;
			}
		}
			
		//如果登录用户是管理员用户，就直接返回远程路径
		if(isAdmin()){
			return remotePath;
		}

		//远程文件系统不存在，返回null
		if(remoteFileService == null) return null;

		String localPath = getLocalPath(remotePath);
		
		if(needStyleFiles) {
			//拷贝所在目录下所有的文件
			String folderPath = remotePath.substring(0, remotePath.lastIndexOf(File.separator)
					+ 1);
			String filePath = folderPath + "*.*";
			
			String localFilePath = getLocalPath(filePath);
			remoteFileService.copyFromRemote(filePath, localFilePath);
		}else {
			remoteFileService.copyFromRemote(remotePath, localPath);
		}
		return localPath;
	}
	

	public void prepareRslt(String user) {
		// 当前方法在JRS中还不支持

	}
	
	public void completeRslt(String user, Object outputStream) {
		
		// 当前方法在JRS中还不支持
	}

	public String getInitParameter(String name) {
		// Always null for every name; no parameters are exposed here.
		return null;
	}

	public Enumeration getInitParameterNames() {
		// Returns null rather than an empty Enumeration, so callers must check before iterating.
		return null;
	}

	/**
	 * Reads the locally configured home and adds one trailing separator. A null home is returned
	 * as null.
	 */
	public String getHomePath() {
		//读取ServerEnv中的配置路径
		String home = ServerEnv.homePath;
		if(home!=null&&!home.endsWith(CSUtil.fileSep)) {
			home+=CSUtil.fileSep;
		}
		
		return home;
		}

	public int getBuildNumber() {
		// A fixed constant that does not depend on server state.
		return 1011;
	}
	
	public String getSchedulePath() {
		// ServerEnv.realmsPath must be non-null, because endsWith is called on it directly.
		String realmsPath = ServerEnv.realmsPath;
		if(!realmsPath.endsWith(CSUtil.fileSep)) {
			realmsPath += CSUtil.fileSep;
		}

		// The result is realmsPath + realm + "/schedule/", using the platform separator. With
		// realm "r1" and realms path "/x", it becomes "/x/r1/schedule/".
		String schedulePath = realmsPath + getRealm() + CSUtil.fileSep+"schedule"+CSUtil.fileSep;
		File dir = new File(schedulePath);
		// mkdir creates only the last level and its result is ignored, so the realm directory has
		// to exist for the schedule folder to be created.
		if(!dir.exists()) {
			dir.mkdir();
		}

		return schedulePath;
	}

	//通过JRServerEnv加入RPTResourceManager
	public RptResourceManager getRptResourceManager() {
		// Only an in-process JRRemoteResourceManager can hand over its RptResourceManager; any
		// other remote manager gives null.
		if(remoteManager instanceof JRRemoteResourceManager) {
			JRRemoteResourceManager manager = (JRRemoteResourceManager)remoteManager;
			return manager.getRptResourceManager();
		}
		return null;
		
	}
	
	
	/**
	 * Null on remote failure.
	 */
	public Vector getImagesByCatalog(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getImagesByCatalog(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		
	

	/**
	 * Also used by getReports after it derives the parent folder.
	 */
	public Vector getReportsInPath(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			try {
				return remoteManager.getReportsInPath(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getDashboardsInPath(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getDashboardsInPath(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getResultsInPath(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getResultsInPath(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Shared by getSubpaths and getFileSysDirsInPath, which wrap its declared exceptions.
	 */
	public Vector getFoldersInPath(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getFoldersInPath(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getCatalogVersions(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getCatalogVersions(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getLCVersions(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getLCVersions(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getReportVersions(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getReportVersions(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getResultVersions(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getResultVersions(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
	/**
	 * Looks a version up by node id alone, with no user or path; null on remote failure.
	 */
	public ResultVersionRecord getResultVersionByNodeID(String nodeId) throws NoPrivilegeException, UnknownResource{
		try {
			return remoteManager.getResultVersionByNodeID(nodeId);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getResultDocVersions(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getResultDocVersions(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
		}
		

	/**
	 * A remote failure is logged and not reported to the caller, who cannot tell that the limit
	 * was not stored.
	 */
	public void setResultMaxVersionAmount(
		String uid,
		String path,
		int amount)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				remoteManager.setResultMaxVersionAmount(uid, path, amount);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
	}
		

	/**
	 * -1 marks a remote failure, so it cannot be read as a real limit.
	 */
	public int getResultMaxVersionAmount(
		String uid,
		String path)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getResultMaxVersionAmount(uid, path);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return -1;
	}
		

	/**
	 * A remote failure leaves the node in place without an exception reaching the caller.
	 */
	public void removeNode(String path, String whichLibPartition)
		throws NoPrivilegeException,
			UnknownResource {
			try {
				
				remoteManager.removeNode(path, whichLibPartition);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
	}
	/**
	 * Only when clustering is enabled and licensed does it write the local member's host and port
	 * into props. It mutates the caller's table and overwrites any earlier values for those keys.
	 * Hashtable rejects null values, so a null host would throw here.
	 */
	private void addClusterInfo(Hashtable props){
		if(!ServerEnv.isClusterEnabled() || !ServerEnv.hasClusterLicense())
			return;
		
		Member member = HttpUtil.getHttpRptServer().getClusterService().getLocalMember();
		
		props.put("jrs.remote_host", member.getHost());
		props.put("jrs.remote_port", member.getPort());
		
	}

	public VersionRecord addResource(
		String path,
		String name,
		Hashtable props)
		throws NoPrivilegeException,
			NodeExistsException,
			UnknownResource {
			
			// The cluster details are added before the remote call, so props keeps them even if
			// the call fails. The local member ID is passed separately.
			addClusterInfo(props);
			try {
				return remoteManager.addResource(path, name, props,ClusterEnv.getMemberID());
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	public VersionRecord addResource(
		String path,
		String fileName,
		Hashtable props,
		Hashtable[] permissions)
		throws NoPrivilegeException,
			NodeExistsException,
			UnknownResource {
			
			// Same cluster tagging and member-ID passing as the three-argument form.
			addClusterInfo(props);
			
			try {
				return remoteManager.addResource(path, fileName, props, permissions,ClusterEnv.getMemberID());
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	public VersionRecord addResource(String path, String name, boolean canInherit,
			Hashtable props, Hashtable[] permissions) throws NoPrivilegeException,
			NodeExistsException, UnknownResource {

		// Same tagging; canInherit is passed through untouched.
		addClusterInfo(props);
			
		try {
			return remoteManager.addResource(path, name, canInherit, props,
					permissions, ClusterEnv.getMemberID());
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	/**
	 * No cluster tagging here; null on remote failure.
	 */
	public String addFolder(String whichRealm, String parentPath, Hashtable props)
		throws NoPrivilegeException,
			NodeExistsException,
			UnknownResource {
			
			try {
				return remoteManager.addFolder(whichRealm, parentPath, props);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}

	
		
	/**
	 * Null on remote failure; no cluster info is added.
	 */
	public String createFolder(String path, String name, String realm, Hashtable props,
								    Hashtable[] permissions) throws NoPrivilegeException, NodeExistsException, UnknownResource  {
		try {
			return remoteManager.createFolder(path, name, realm, props, permissions);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	public void addResourcesToFolder(
		String path,
		String libPart,
		String fromPath,
		boolean recursive,
		Hashtable props,
		Hashtable[] inheritedPerms)
		throws NoPrivilegeException,
			NodeExistsException,
			UnknownResource {
			
			// Props is tagged with cluster info before the copy is requested. Failures are logged
			// only.
			addClusterInfo(props);
			
			try {
				remoteManager.addResourcesToFolder(path, libPart, fromPath, recursive, props, inheritedPerms);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
	}
	
	public String addResourcesToFolder(
			String path,
			String libPart,
			String fromPath,
			boolean withRelatedResources,
			boolean recursive,
			Hashtable props,
			Hashtable[] inheritedPerms) throws NoPrivilegeException,
			NodeExistsException, UnknownResource {
		// Stays null when the remote call fails, which is how callers see a failure.
		String list = null;
		addClusterInfo(props);
		
		try {
			list = remoteManager.addResourcesToFolder(path, libPart, fromPath,
					withRelatedResources, recursive, props, inheritedPerms);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return list;
	}
	
	/**
	 * Null on remote failure.
	 */
	public Vector getAllUsers(String uid) {
			
			try {
				return remoteManager.getAllUsers(uid);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getUsersByRole(
		String uid,
		String realmName)
		throws NoSuchRoleException {
			
			try {
				return remoteManager.getUsersByRole(uid, realmName);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getAllRoles(String uid) {
			
			try {
				return remoteManager.getAllRoles(uid);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getRolesByUser(
		String uid,
		String userName)
		throws NoSuchUserException {
			
			try {
				return remoteManager.getRolesByUser(uid, userName);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getReferRoles(String uid)
		throws NoSuchUserException {
			
			try {
				return remoteManager.getReferRoles(uid);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getReferGroups(String uid)
		throws NoSuchUserException {
			
			try {
				return remoteManager.getReferGroups(uid);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Vector getReferUsers(String uid)
		throws NoSuchUserException {
			
			try {
				return remoteManager.getReferUsers(uid);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Hashtable[] getPermissions(
		String uid,
		String path,
		int aspect)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getPermissions(uid, path, aspect);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * Null on remote failure.
	 */
	public Hashtable[] getInheritedPermissions(
		String uid,
		String path,
		int aspect)
		throws NoPrivilegeException,
			UnknownResource {
			
			try {
				return remoteManager.getInheritedPermissions(uid, path, aspect);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
			return null;
	}
		

	/**
	 * A remote failure leaves the old permissions in place without an exception reaching the
	 * caller.
	 */
	public void setPermissions(
		String uid,
		String path,
		int aspect,
		Hashtable[] perms)
			throws NoPrivilegeException,UnknownResource {
			
			try {
				remoteManager.setPermissions(uid, path, aspect, perms);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
	}
		

	public VersionRecord addResultInReport(String uid, String path, Hashtable props)
		throws NoPrivilegeException,UnknownResource {

		// Passes the local member ID but, unlike addResource, adds no cluster host or port to
		// props.
		try {
			return remoteManager.addResultInReport(uid, path, props,ClusterEnv.getMemberID());
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	public void removeVersion(
		String uid,
		String resourceVersionID)
		throws NoPrivilegeException {
			int versionId = -1;
			try {
				// The id must be numeric: "12" becomes 12, while "v12" or null throws
				// NumberFormatException. That case is logged with the raw text and the method
				// returns without a remote call.
				versionId = Integer.parseInt(resourceVersionID);
			} catch (NumberFormatException e) {
				ServiceLogger.logError(204805, String.valueOf(resourceVersionID), 6);
				return;
			}
			
			try {
				remoteManager.removeVersion(uid, versionId);
			} catch (ConnectException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (ConnectIOException e) {
				ServiceLogger.logError(e);
				ServerEnv.dealAdminServerCrash();
			} catch (RemoteException e) {
				ServiceLogger.logError(e);
			}
	}
	
	public String getRealPathOfNode(
		String user,
		String aTrueURI)
		throws NoPrivilegeException,
			UnknownResource {
			
		try {
			// Null on remote failure.
			return remoteManager.getRealPathOfNode(user, aTrueURI);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}
			



	public String refreshFolders(String uid) {
		
		try {
			// Fetches the tree remotely and writes it as XML under realmsPath: uid "u1" gives
			// realmsPath + "u1.xml", and a null or blank uid gives "folders.xml". realmsPath is
			// not separator-normalised here. The file path is returned, and null on remote
			// failure.
			UITree uiTree = remoteManager.refreshFolders(uid);
			
			//write uitree to file
			String filePath = null;
			if(uid == null || uid.trim().length() == 0){
				filePath = ServerEnv.realmsPath + "folders.xml" ;
			}else{
				filePath = ServerEnv.realmsPath + uid + ".xml" ;
			}
			
			uiTree.toXML(filePath);
			
			return filePath;
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}


	public InputStream getResourceTreeInputStream(String user, String... filter) {

		
		try {
			// Serialises the tree into memory and exposes the bytes as a stream. Null when toXML
			// reports failure or the remote call fails.
			UITree uiTree = remoteManager.getUiTree(user,filter);
			
			ByteArrayOutputStream  outputStream = new ByteArrayOutputStream();
			boolean ret = uiTree.toXML( outputStream);
			
			
			if(ret)
			{
				ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
				return inputStream;
			}
			
			return null;
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}

	public int getLatestVersionNumber(String realm) throws UnknownResource {
		try {
			// The remote method name is spelled as declared on the interface. -1 signals a remote
			// failure.
			return remoteManager.getLatestVersinNumber(realm);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return -1;
	}
	
	public int getLatestVersionNumber(String realm ,String path) throws UnknownResource {
		try {
			// -1 signals a remote failure, as in the single-argument form.
			return remoteManager.getLatestVersinNumber(realm,path);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return -1;
	}
	
	public void setNodeProperties(String uid, String path, Hashtable props, Hashtable[] perms) throws NoPrivilegeException, NodeExistsException, UnknownResource {
		try {
			

			// A remote failure is logged only; the caller receives no exception.
			remoteManager.setNodeProperties(uid, path, props, perms);
			
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
	}
	
	public void setNodeProperties(String uid, String path, int versionID, Hashtable props, Hashtable[] perms) throws NoPrivilegeException, UnknownResource {
		
		
		// When jrs.need_expire is set, jrs.expired_time is computed and stored into the caller's
		// props before forwarding.
		if(CSUtil.getBoolean((String)props.get("jrs.need_expire"))) {
			int method = CSUtil.parseInt((String)props.get("jrs.auto_delete_method"), 0);
			// 0: 按过期天数计算过期时间，否则按指定日期
			if(method == 0) {
				GregorianCalendar calendar = new GregorianCalendar();
				
				calendar.add(GregorianCalendar.DATE, CSUtil.parseInt((String)props.get("jrs.expire_days")));
				props.put("jrs.expired_time",  new Date(calendar.getTime().getTime()));
			}else {
				// Any other method builds the date from the year, month and day fields. The
				// deprecated Date constructor takes years since 1900 and a zero-based month, hence
				// the -1900 and -1. The day default of 0 rolls back leniently to the last day of
				// the previous month.
				int year = CSUtil.parseInt((String)props.get("jrs.auto_delete_year"),1900);
				int month = CSUtil.parseInt((String)props.get("jrs.auto_delete_month"),1);
				int day = CSUtil.parseInt((String)props.get("jrs.auto_delete_date"),0);
				props.put("jrs.expired_time", new Date(year-1900, month-1, day));
			}
		}
		
		try {
			

			// Forwarded after the expiry date is computed; remote failures are logged only.
			remoteManager.setNodeProperties(uid, path, versionID, props, perms);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
	}
	
	public void setResultVersionProperties(String uid,
			String nodePath,
			int versionID,
			Hashtable props) throws NoPrivilegeException, UnknownResource{
		// Same expiry computation as setNodeProperties, applied before the result-version
		// properties are sent.
		if(CSUtil.getBoolean((String)props.get("jrs.need_expire"))) {
			int method = CSUtil.parseInt((String)props.get("jrs.auto_delete_method"), 0);
			// 0: 按过期天数计算过期时间，否则按指定日期
			if(method == 0) {
				GregorianCalendar calendar = new GregorianCalendar();
				
				calendar.add(GregorianCalendar.DATE, CSUtil.parseInt((String)props.get("jrs.expire_days")));
				props.put("jrs.expired_time",  new Date(calendar.getTime().getTime()));
			}else {
				int year = CSUtil.parseInt((String)props.get("jrs.auto_delete_year"),1900);
				int month = CSUtil.parseInt((String)props.get("jrs.auto_delete_month"),1);
				int day = CSUtil.parseInt((String)props.get("jrs.auto_delete_date"),0);
				props.put("jrs.expired_time", new Date(year-1900, month-1, day));
			}
		}
		try {
			

			// A remote failure is logged only; the caller receives no exception.
			remoteManager.setResultVersionProperties(uid, nodePath, versionID, props);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
	}
	
	public CatalogVersionRecord getCatalogVersion(String uid, String path, int versionId) throws NoPrivilegeException, UnknownResource {
		try {
			
			// Null on remote failure.
			return remoteManager.getCatalogVersion(uid, path, versionId);
			
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		
		return null;
		
	}
	
	public VersionRecord getVersion(String uid, String path, int versionId) throws NoPrivilegeException, UnknownResource{
		try {
			// Null on remote failure.
			return remoteManager.getVersion(uid, path, versionId);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		
		return null;
	}
	
	public LCVersionRecord getLCVersion(String uid, String path, int versionId) throws NoPrivilegeException, UnknownResource{
		try {
			// Null on remote failure.
			return remoteManager.getLCVersion(uid, path, versionId);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}
	
	public ReportVersionRecord getReportVersion(String uid, String path, int versionId) throws NoPrivilegeException, UnknownResource{
		try {
			// Null on remote failure.
			return remoteManager.getReportVersion(uid, path, versionId);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
		}
	public ResultVersionRecord getResultVersion(String uid, String path, int versionId) throws NoPrivilegeException, UnknownResource{
		try {
			// Null on remote failure.
			return remoteManager.getResultVersion(uid, path, versionId);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}
	public ResultVersionRecord getResultDocVersion(String uid, String path, int docVersionId) throws NoPrivilegeException, UnknownResource{
		try {
			// Looks the version up by document version id; null on remote failure.
			return remoteManager.getResultDocVersion(uid, path, docVersionId);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}
	
	public String getArchivePath(String path) {
		String  archivePath = "";
		String loginUserPath = "";
		try {	
			// The remote side returns a path relative to the history root. It is created under the
			// local histDir with mkdirs, which also creates parents and whose result is ignored.
			loginUserPath = remoteManager.getArchivePath(path);
			File dirs = new File(histDir, loginUserPath);
			dirs.mkdirs();
			
			try {
				// The canonical form is preferred, and histDir + relative is the fallback when
				// canonicalisation fails. A remote failure returns null instead of the initial
				// empty string.
				archivePath = dirs.getCanonicalPath();
			} catch (IOException e) {
				archivePath = histDir + loginUserPath;
				
			}
			return archivePath;
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}
	
	public boolean deleteArchivePath(String path){
		try {
			// False also stands for a remote failure.
			return remoteManager.deleteArchivePath(path);
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return false;
	}
	
	public String getFileWithoutHistDir(String fullFilePath){
		String fileWithoutHistDir = fullFilePath;
		
		String remoteHistDir = "";
		try {
			// Any RemoteException, including connection loss, falls back to the local history root
			// without crash handling. A path not under the chosen root comes back unchanged: with
			// root "/r/h/", "/r/h/a/b.rst" gives "a/b.rst".
			remoteHistDir = remoteManager.getHistDir();
		} catch (RemoteException e) {
			remoteHistDir = getHistDir();
		}
		int histDirLength = remoteHistDir.length();
		if(fileWithoutHistDir.startsWith(remoteHistDir)){
			fileWithoutHistDir = fileWithoutHistDir.substring(histDirLength);
		}
		return fileWithoutHistDir;
	}

	/**
	 * Derives the archive entry for a result file by removing the history root, a known result
	 * suffix and the trailing "_part" of the file name. "/r/h/a/b/other_3" plus a result suffix
	 * gives "a/b" + sep + "other".
	 */
	public String getArchiveRstByRealPath(String realPath, String nodeName){
		String pathWithoutHistDir = realPath;
		String remoteHistDir = "";
		try {
			remoteHistDir = remoteManager.getHistDir();
		} catch (RemoteException e) {
			remoteHistDir = getHistDir();
		}
		int histDirLength = remoteHistDir.length();
		if(pathWithoutHistDir.startsWith(remoteHistDir)){
			pathWithoutHistDir = pathWithoutHistDir.substring(histDirLength);
		}
		
		int extIndex = pathWithoutHistDir.lastIndexOf(".");
		
		// A dot at position 0, or no dot at all, skips suffix removal. The lower-cased path is
		// matched against JRResultFiles.suffixs, and only a match drops everything from the last
		// dot onward.
		if(extIndex > 0){
			String[] suffixs = JRResultFiles.suffixs;
			
			boolean hasResultSuffix = false;
			String lowerPath =  pathWithoutHistDir.toLowerCase();
			
			for(int i= 0;i<suffixs.length;i++){
				if(lowerPath.endsWith(suffixs[i])){
					hasResultSuffix = true;
					break;
				}
			}
			if(hasResultSuffix)
				pathWithoutHistDir = pathWithoutHistDir.substring(0, extIndex);
		}
		
		String versionFileName = "";
		int index = pathWithoutHistDir.lastIndexOf(File.separator);
		// With no separator the unsplit path serves as both folder and name, so "rep_3" gives
		// "rep_3" + sep + "rep".
		if(index < 0){
			versionFileName = pathWithoutHistDir;
		}else{
			if((index + 1) <= pathWithoutHistDir.length())
				versionFileName = pathWithoutHistDir.substring(index + 1);
			
			pathWithoutHistDir = pathWithoutHistDir.substring(0, index);
		}
		
		if(versionFileName.length() > 0){
			// A leading nodeName is taken off before the last "_" is searched, so an underscore
			// inside nodeName is never the cut point. With nodeName "rep", "rep_x_3" gives "_x_3",
			// then "_x", then "rep_x". "rep_3" gives "_3", whose "_" sits at index 0 and is not
			// cut, so the result is again "rep_3".
			int beginIndex = versionFileName.indexOf(nodeName);
			if(beginIndex == 0){
				versionFileName = versionFileName.substring(nodeName.length());
			}
			
			int lastIndex = versionFileName.lastIndexOf("_");
			
			if(lastIndex > 0)
				versionFileName = versionFileName.substring(0, lastIndex);
			
			if(beginIndex == 0){
				versionFileName = nodeName + versionFileName;
			}
		}
		
		return pathWithoutHistDir + File.separator + versionFileName;
	}


	/**
	 * False also stands for a remote failure, so a lost connection reads as not admin.
	 */
	@Override
	public boolean isAdminUser(String uid) {
		try {

			return remoteManager.isAdminUser(uid);
			
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		
		return false;

	}
	
	
	public boolean checkPermission(String uid, String path, Permission perm)throws NoSuchUserException, UnknownResource {
		try {

			// The remote method takes the path first and the user second, the reverse of this
			// method's parameters. False on remote failure.
			return remoteManager.checkPermission(path, uid, perm);
			
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		
		return false;
	}

	public boolean checkPermission(String resNodePath, String user,
			int versionId, Permission perm) throws NoSuchUserException, UnknownResource {
		try {

			// The remote order is user, version, path, permission. False on remote failure, which
			// reads as denied.
			return remoteManager.checkPermission(user, versionId, resNodePath, perm);
			
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		
		return false;
	}

	public void publishResultToVersion(String resNodePath,
			String rsltFullPath, String rsltTemplateName, String rsltComment,
			String rsltCreator, Properties rsltSysProperties,
			Properties rsltProperties, String rsltFolderPath) throws NoPrivilegeException, UnknownResource {
		try {

			// Passes the local cluster member ID with the result details; failures are logged
			// only.
			remoteManager.publishResultToVersion(resNodePath, rsltFullPath, rsltTemplateName, rsltComment, rsltCreator, rsltSysProperties, rsltProperties, rsltFolderPath, ClusterEnv.getMemberID());
			
		} catch (ConnectException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (ConnectIOException e) {
			ServiceLogger.logError(e);
			ServerEnv.dealAdminServerCrash();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		
	}
	
	@Override
	public void loadUserResAliasToMem(String uid) {
		// the session opens first, so alias changes made while the user is on reach the cache
		if (userSessionManager != null) {
			userSessionManager.login(uid);
		}
		try {
			// Only RemoteException is caught, with no crash handling, and the session login above
			// has already happened even when this load fails.
			remoteManager.loadUserResAliasToMem(uid);
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
	}

	@Override
	public void rmUserResAliasFromMem(String uid) {
		try {
			// Remote aliases are removed first and the session is closed afterwards, so the logout
			// still happens when the remote call fails.
			remoteManager.rmUserResAliasFromMem(uid);
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		if (userSessionManager != null) {
			userSessionManager.logout(uid);
		}
	}

	/** The sessions of the users logged in to this server; the start sets them. */
	public void setUserSessionManager(JRUserSessionManager userSessionManager) {
		// Passing null turns the login and logout session hooks off.
		this.userSessionManager = userSessionManager;
	}

	@Override
	public String getInheritedLinkedCatalog(String realm, String nodePath)
			throws NoPrivilegeException, UnknownResource {
		// Stays null when the remote call fails.
		String node = null;
		try {
			node = remoteManager.getInheritedLinkedCatalog(realm, nodePath );
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return node;
	}

	@Override
	public boolean isNodeExist(String nodePath, String bucket) {
		try {
			// An RptServerException is swallowed as well, so false means either that the node is
			// absent or that the lookup failed.
			return remoteManager.isNodeExist(nodePath, bucket);
		} catch (RptServerException e) {
			ServiceLogger.logError(e);
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return false;
	}

	public boolean isCatalogLinked(String realm, String catalogNodePath) throws NoPrivilegeException, UnknownResource {
		try {
			// False also stands for a remote failure.
			return remoteManager.isCatalogLinked(realm, catalogNodePath);
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
			return false;
		}
	}

	public void setResultVersionViewed(String uid ,  String fullNodePath , int versionId , String userFullNodePath , int option) throws NoPrivilegeException, UnknownResource {
		try {
			// Only RemoteException is caught and logged, with no crash handling.
			remoteManager.setResultVersionViewed(uid ,   fullNodePath ,  versionId ,  userFullNodePath ,   option);
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
	}

	public Vector getEnabledCustomFieldNames(){
		try {
			// Null on remote failure.
			return remoteManager.getEnabledCustomFieldNames();
		} catch (RemoteException e) {
			ServiceLogger.logError(e);
		}
		return null;
	}
}
