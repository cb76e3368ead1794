package jet.server.jrserver;

import java.io.File;
import java.rmi.server.UnicastRemoteObject;

import jet.cs.ExProperties;
import jet.dataservice.impl.JDataServiceImpl;
import jet.server.ServerEnv;
import jet.server.ServerEnvBuilder;
import jet.server.api.RemoteFileService;
import jet.server.api.UserPreferenceManager;
import jet.server.api.UserSessionManager;
import jet.server.api.admin.AdminService;
import jet.server.api.cluster.ClusterException;
import jet.server.api.http.HttpRptServer;
import jet.server.api.http.HttpUtil;
import jet.server.api.lc.AliasMappingManager;
import jet.server.api.rmi.RemoteReportServerToolkit;
import jet.server.cluster.ClusterEnv;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.cluster.core.ClusterServer;
import jet.server.db.core.GlobalDataService;
import jet.server.db.lc.AliasMappingKeyTable;
import jet.server.db.lc.AliasMappingTable;
import jet.server.intf.jrs.ExResourceManager;
import jet.server.intf.jrs.RemoteParameterRecorder;
import jet.server.intf.jrs.RemoteResourceManager;
import jet.server.intf.resource.AdhocResourceManager;
import jet.server.jrc.JRClusterService;
import jet.server.jrc.JRDataService;
import jet.server.jrc.JRRemoteCRDManager;
import jet.server.jrc.JRRemoteFileService;
import jet.server.jrc.JRRemoteMonitorService;
import jet.server.jrc.JRRemoteResourceManager;
import jet.server.jrc.JRTaskManager;
import jet.server.jrc.JRVersionService;
import jet.server.jrc.paramlist.JRRemoteParameterRecorder;
import jet.server.jrc.paramlist.JRRemoteParameterRecorderForCluster;
import jet.server.jrc.resource.AdhocResourceManagerImpl;
import jet.server.jrc.resource.ResourceAliasManagerImpl;
import jet.server.jrc.resource.lc.AliasMappingManagerImpl;
import jet.server.jrc.resource.nls.NLSManagerImpl;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrc.security.cache.SecurityServiceImpl;
import jet.server.log.ServiceLogger;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.schedule.JetSchdsManager;
import jet.server.storage.StorageEnv;

/**
 * The report server. main takes the home folder; the server reads <home>/bin/server.properties
 * (written with its defaults on a first start), creates the folders it works in, starts its parts
 * and its RMI registry, and stops them again on stop() or when the JVM is ended.
 */
public class JRRptServer implements HttpRptServer {
	private final String home;
	private final ServerEnv serverEnv = new ServerEnv();
	private ExResourceManager resourceManager;
	private JRDataService dataService;
	private JRVersionService versionService;
	private JRRemoteFileService fileService;
	private final JRClusterService clusterService = new JRClusterService();
	private JRTaskManager taskManager;
	private JetSchdsManager schdsManager;
	private JRRemoteMonitorService monitorService;
	private ResourceAliasManagerImpl aliasManager;
	private JRUserSessionManager userSessionManager;
	private AliasMappingKeyTable aliasMappingKeyTable;
	private AliasMappingTable aliasMappingTable;
	private AliasMappingManagerImpl aliasMappingManager;
	private JRRemoteCRDManager crdManager;
	private AdminService adminService;
	private JRUserPreferenceManager userPreferenceManager;
	private JRUserDHTMLPreferenceManager dhtmlPreferenceManager;
	private RemoteParameterRecorder parameterRecorder;
	private AdhocResourceManagerImpl adhocResourceManager;
	private boolean running;

	public JRRptServer(String home) {
		this.home = home;
	}

	public static void main(String[] args) throws Exception {
		final JRRptServer server = new JRRptServer(args.length > 0 ? args[0] : ".");
		try {
			server.start();
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
			public void run() {
				server.stop();
			}
		});
		System.out.println("Report server ready on " + ServerEnv.getLocalRMIHost() + ":" + ServerEnv.getRMIPort()
				+ ", home " + ServerEnv.homePath);
	}

	public synchronized void start() throws Exception {
		try {
			startParts();
		} catch (Exception e) {
			// a start that fails stops what it started: the registry, the exported objects, the database
			running = true;
			stop();
			throw e;
		}
	}

	private void startParts() throws Exception {
		ExProperties props = ServerEnvBuilder.build(home);
		props.setProperty("log.file", ServerEnv.getLogsPath() + "server.log");
		ServiceLogger.initErrorLog(props);
		ClusterEnv.reset();
		StorageEnv.reset();
		String realm = ServerEnv.getActiveRealm();
		new File(ServerEnv.getRealmPath(realm)).mkdirs();
		new File(ServerEnv.getHistoryPath()).mkdirs();
		new File(ServerEnv.getTempPath()).mkdirs();
		GlobalDataService.open();
		UserDataToolkit.setNLSManager(new NLSManagerImpl(realm));
		UserDataToolkit.setSecurityService(SecurityServiceImpl.start(realm, GlobalDataService.getInstance().getDatabase(),
				props.getProperty("admin.user"), props.getProperty("admin.password")));
		// exported by its constructor on any address, on the fixed port when one is set: it is made and
		// unexported before anything else listens on that port; bind exports it again on the RMI host
		if (!ServerEnv.isClusterEnabled())
			parameterRecorder = new JRRemoteParameterRecorder(ServerEnv.getRealmPath(realm));
		else
			parameterRecorder = new JRRemoteParameterRecorderForCluster(realm);
		UnicastRemoteObject.unexportObject(parameterRecorder, true);
		RemoteObjectFactory.init(ServerEnv.getRMIPort(), ServerEnv.homePath);
		if (ClusterEnv.isClusterEnabled()) {
			ClusterServer.startup();
			MapFactory.startup();
		}
		// the file service travels by value: its source stays here, exported, and a node's copy reads through it
		fileService = new JRRemoteFileService(
				(JRRemoteFileService.FileSource) RemoteObjectFactory.export(new JRRemoteFileService.DiskSource()));
		RemoteObjectFactory.bindValue(RemoteReportServerToolkit.REMOTE_FILE_SERVICE, fileService);
		if (ClusterEnv.isClusterEnabled())
			StorageEnv.startup(GlobalDataService.getInstance().getDatabase());
		JRResourceManager manager;
		if (ServerEnv.getAdminServerHost().length() == 0) {
			dataService = new JRDataService(realm);
			versionService = new JRVersionService(dataService, ServerEnv.getHistoryPath());
			JRRemoteResourceManager remoteManager = new JRRemoteResourceManager(dataService);
			remoteManager.setVersionService(versionService);
			aliasManager = new ResourceAliasManagerImpl(dataService, UserDataToolkit.getSecurityService());
			remoteManager.setResourceAliasManager(aliasManager);
			RemoteObjectFactory.bind("RemoteResourceManager", remoteManager);
			manager = new JRResourceManager(ServerEnv.getTempPath(), ServerEnv.getHistoryPath(), remoteManager);
			manager.setAdmin(true);
			manager.setAdminRemotefs(fileService);
		} else
			manager = startNode(ServerEnv.getAdminServerHost(), ServerEnv.getAdminServerPort());
		HttpUtil.setRemoteFileService(fileService);
		userSessionManager = new JRUserSessionManager();
		manager.setUserSessionManager(userSessionManager);
		aliasMappingKeyTable = new AliasMappingKeyTable(GlobalDataService.getInstance().getDatabase());
		aliasMappingTable = new AliasMappingTable(GlobalDataService.getInstance().getDatabase());
		aliasMappingManager = AliasMappingManagerImpl.getInstance(realm);
		aliasMappingManager.setAliasMappingKeyTable(aliasMappingKeyTable, aliasMappingTable);
		aliasMappingManager.init();
		resourceManager = manager;
		crdManager = new JRRemoteCRDManager(new JDataServiceImpl());
		taskManager = new JRTaskManager();
		schdsManager = new JetSchdsManager(ServerEnv.getRealmPath(realm) + "schedule");
		monitorService = new JRRemoteMonitorService();
		RemoteObjectFactory.bind(JRRemoteMonitorService.NAME, monitorService);
		running = true;
		HttpUtil.setHttpRptServer(this, false);
		// the preference defaults read the custom fields through the server set just above
		adminService = new JRAdminService(realm);
		userPreferenceManager = new JRUserPreferenceManager(ServerEnv.realmsPath, realm);
		dhtmlPreferenceManager = new JRUserDHTMLPreferenceManager(ServerEnv.realmsPath, realm);
		userPreferenceManager.loadDefaultPref();
		dhtmlPreferenceManager.loadDefaultPref();
		userSessionManager.setPreferenceManagers(
				new UserPreferenceManager[] { userPreferenceManager, dhtmlPreferenceManager });
		RemoteObjectFactory.bind(RemoteParameterRecorder.NAME, parameterRecorder);
		adhocResourceManager = new AdhocResourceManagerImpl(this);
		ServiceLogger.logDebug("Report server started in " + ServerEnv.homePath, 3);
	}

	/**
	 * A report node: the repository is the admin server's, reached through its resource manager
	 * and file service over RMI; the files it lacks are copied from the admin server.
	 */
	private JRResourceManager startNode(String host, int port) throws Exception {
		RemoteResourceManager remote = (RemoteResourceManager) RemoteObjectFactory.getRemoteObject(host, port,
				"RemoteResourceManager");
		RemoteFileService adminFiles = RemoteReportServerToolkit.getRemoteFileService(host, port);
		StorageEnv.setAdminFiles(adminFiles, remote.getHistDir());
		JRResourceManager manager = new JRResourceManager(ServerEnv.getTempPath(), ServerEnv.getHistoryPath(), remote);
		manager.setAdmin(false);
		manager.setAdminRemotefs(adminFiles);
		return manager;
	}

	public synchronized void stop() {
		if (!running)
			return;
		running = false;
		// the cluster is left first, so that the runs stopped here stay in the shared map for the
		// coordinator to run again on another member
		ClusterServer.shutdown();
		if (taskManager != null)
			taskManager.shutdown();
		if (schdsManager != null)
			schdsManager.stop();
		if (monitorService != null)
			monitorService.close();
		RemoteObjectFactory.quit();
		if (versionService != null)
			versionService.clearMem();
		HttpUtil.setRemoteFileService(null);
		if (!ServerEnv.isClusterEnabled() && dataService != null) {
			clearSharedMaps();
		}
		if (aliasMappingTable != null)
			aliasMappingTable.close();
		if (aliasMappingKeyTable != null)
			aliasMappingKeyTable.close();
		if (dataService != null)
			dataService.close();
		UserDataToolkit.setSecurityService(null);
		GlobalDataService.close();
		if (HttpUtil.getHttpRptServer() == this)
			HttpUtil.setHttpRptServer(null, false);
		ServiceLogger.logDebug("Report server stopped", 3);
	}

	/**
	 * Empties the shared maps of aliases, alias mappings and preferences: with the cluster off they
	 * live only as long as this server, and a next start in the same JVM loads them again.
	 */
	private void clearSharedMaps() {
		try {
			MapFactory.getMapForRealm(dataService.getRealmName(), MapAttr.RESOURCE_ALIAS).clear();
			MapFactory.getMap(MapAttr.aliasMappingMap).clear();
			MapFactory.getMapForRealm(dataService.getRealmName(), MapAttr.USER_PREFERENCE_MANAGER).clear();
			MapFactory.getMapForRealm(dataService.getRealmName(), MapAttr.DHTML_PREFERENCE_MANAGER).clear();
		} catch (ClusterException e) {
			ServiceLogger.logError(e);
		}
	}

	public ExResourceManager getResourceManager() {
		return resourceManager;
	}

	/** The data of the active realm. */
	public JRDataService getDataService() {
		return dataService;
	}

	/** The versions of the active realm. */
	public JRVersionService getVersionService() {
		return versionService;
	}

	/** The file service the nodes copy this server's files through. */
	public JRRemoteFileService getRemoteFileService() {
		return fileService;
	}

	public JRClusterService getClusterService() {
		return clusterService;
	}

	public JRTaskManager getTaskManager() {
		return taskManager;
	}

	/** The cached report data of this server. */
	public JRRemoteCRDManager getCRDManager() {
		return crdManager;
	}

	public JetSchdsManager getSchdsManager() {
		return schdsManager;
	}

	/** The service the monitor program reaches; task events go to the monitor through it. */
	public JRRemoteMonitorService getRemoteMonitorService() {
		return monitorService;
	}

	public ServerEnv getServerEnv() {
		return serverEnv;
	}

	public UserSessionManager getUserSessionManager() {
		return userSessionManager;
	}

	/** The resource aliases of the active realm. */
	public ResourceAliasManagerImpl getResourceAliasManager() {
		return aliasManager;
	}

	public AliasMappingManager getAliasMappingManager() {
		return aliasMappingManager;
	}

	public AdminService getAdminService() {
		return adminService;
	}

	/** The users' preferences of the active realm. */
	public UserPreferenceManager getUserPreferenceManager() {
		return userPreferenceManager;
	}

	/** The users' DHTML preferences of the active realm. */
	public UserPreferenceManager getDHTMLPreferenceManager() {
		return dhtmlPreferenceManager;
	}

	/** The users' saved parameter values. */
	public RemoteParameterRecorder getParameterRecorder() {
		return parameterRecorder;
	}

	/** The users' upload areas. */
	public AdhocResourceManager getAdhocResourceManager() {
		return adhocResourceManager;
	}
}
