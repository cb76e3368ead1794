package jet.server.jrserver;

import java.io.File;

import jet.cs.ExProperties;
import jet.server.ServerEnv;
import jet.server.ServerEnvBuilder;
import jet.server.api.http.HttpRptServer;
import jet.server.api.http.HttpUtil;
import jet.server.cluster.ClusterEnv;
import jet.server.intf.jrs.ExResourceManager;
import jet.server.jrc.JRRemoteMonitorService;
import jet.server.log.ServiceLogger;
import jet.server.rmi.RemoteObjectFactory;

/**
 * The report server. main takes the home folder; the server reads <home>/bin/server.properties
 * (written with its defaults on a first start), creates the folders it works in, starts its parts
 * and its RMI registry, and stops them again on stop() or when the JVM is ended.
 */
public class JRRptServer implements HttpRptServer {
	private final String home;
	private final ServerEnv serverEnv = new ServerEnv();
	private ExResourceManager resourceManager;
	private JRRemoteMonitorService monitorService;
	private boolean running;

	public JRRptServer(String home) {
		this.home = home;
	}

	public static void main(String[] args) throws Exception {
		final JRRptServer server = new JRRptServer(args.length > 0 ? args[0] : ".");
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
			public void run() {
				server.stop();
			}
		});
		System.out.println("Report server ready on " + ServerEnv.getLocalRMIHost() + ":" + ServerEnv.getRMIPort()
				+ ", home " + ServerEnv.homePath);
	}

	public synchronized void start() throws Exception {
		ExProperties props = ServerEnvBuilder.build(home);
		props.setProperty("log.file", ServerEnv.getLogsPath() + "server.log");
		ServiceLogger.initErrorLog(props);
		ClusterEnv.reset();
		String realm = ServerEnv.getActiveRealm();
		new File(ServerEnv.getRealmPath(realm)).mkdirs();
		new File(ServerEnv.getHistoryPath()).mkdirs();
		new File(ServerEnv.getTempPath()).mkdirs();
		RemoteObjectFactory.init(ServerEnv.getRMIPort(), ServerEnv.homePath);
		monitorService = new JRRemoteMonitorService();
		RemoteObjectFactory.bind(JRRemoteMonitorService.NAME, monitorService);
		running = true;
		HttpUtil.setHttpRptServer(this, false);
		ServiceLogger.logDebug("Report server started in " + ServerEnv.homePath, 3);
	}

	public synchronized void stop() {
		if (!running)
			return;
		running = false;
		monitorService.close();
		RemoteObjectFactory.quit();
		if (HttpUtil.getHttpRptServer() == this)
			HttpUtil.setHttpRptServer(null, false);
		ServiceLogger.logDebug("Report server stopped", 3);
	}

	public ExResourceManager getResourceManager() {
		return resourceManager;
	}

	/** The service the monitor program reaches; task events go to the monitor through it. */
	public JRRemoteMonitorService getRemoteMonitorService() {
		return monitorService;
	}

	public ServerEnv getServerEnv() {
		return serverEnv;
	}
}
