package jet.server.jrc;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.api.exception.NoSuchUserException;
import jet.server.api.http.HttpRptServer;
import jet.server.api.http.HttpUtil;
import jet.server.intf.jrs.RemoteMonitorCounter;
import jet.server.intf.jrs.RemoteMonitorService;
import jet.server.intf.security.SecurityService;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrserver.JRRptServer;
import jet.server.log.ServiceLogger;
import jet.server.rmi.RemoteObjectFactory;

/**
 * The report server's service for the monitor program, bound as "RemoteMonitorService". It keeps
 * the monitor's URL and hands the task manager's task events to the monitor's receiver, looked up
 * at the URL's host and the report server's monitor.rmi.port setting (1248 when unset).
 * Administrator checks go through the realm's security, task statistics and control through the
 * report server's task manager.
 */
public class JRRemoteMonitorService implements RemoteMonitorService {
	public static final String NAME = "RemoteMonitorService";
	public static final String MONITOR_COUNTER_NAME = "MonitorCounter";
	public static final int DEFAULT_MONITOR_RMI_PORT = 1248;

	private static JRRemoteMonitorService current;

	private String monitorURL;
	private RemoteMonitorCounter counter;

	public JRRemoteMonitorService() {
		synchronized (JRRemoteMonitorService.class) {
			current = this;
		}
	}

	/** The service of the running report server, or null. */
	public static synchronized JRRemoteMonitorService getCurrent() {
		return current;
	}

	/** Ends this service as the running one. */
	public void close() {
		synchronized (JRRemoteMonitorService.class) {
			if (current == this)
				current = null;
		}
		synchronized (this) {
			counter = null;
		}
	}

	/**
	 * Hands a task event to the monitor of the running report server, when a monitor has
	 * registered; see notifyTask.
	 */
	public static void notifyMonitor(int kind, Properties info) {
		JRRemoteMonitorService s = getCurrent();
		if (s != null)
			s.notifyTask(kind, info);
	}

	/**
	 * Hands a task event to the registered monitor; returns whether it got there. kind 0 submitted,
	 * 1 started or status changed, 2 finished, 3 failed. A failed call is logged and the monitor
	 * looked up again on the next event.
	 */
	public boolean notifyTask(int kind, Properties info) {
		for (int attempt = 0; attempt < 2; attempt++) {
			RemoteMonitorCounter c = counter();
			if (c == null)
				return false;
			try {
				c.addTask(kind, info);
				return true;
			} catch (RemoteException e) {
				synchronized (this) {
					if (counter == c)
						counter = null;
				}
				if (attempt == 1)
					ServiceLogger.logError("Task event " + kind + " not handed to the monitor: " + e.getMessage(), 4);
			} catch (RuntimeException e) {
				ServiceLogger.logError("The monitor refused task event " + kind + ": " + e, 4);
				return false;
			}
		}
		return false;
	}

	private synchronized RemoteMonitorCounter counter() {
		if (counter == null && monitorURL != null && monitorURL.length() > 0) {
			try {
				String host = new URL(monitorURL).getHost();
				int port = CSUtil.parseInt(ServerEnv.getInstallProps().getProperty("monitor.rmi.port"),
						DEFAULT_MONITOR_RMI_PORT);
				counter = (RemoteMonitorCounter) RemoteObjectFactory.getRemoteObject(host, port, MONITOR_COUNTER_NAME);
			} catch (Exception e) {
				ServiceLogger.logError("The monitor's task receiver cannot be found: " + e, 4);
			}
		}
		return counter;
	}

	public synchronized void setMonitorServerURL(String url) {
		if (url == null || !url.equals(monitorURL))
			counter = null;
		monitorURL = url;
		if (url != null) {
			try {
				new URL(url);
			} catch (MalformedURLException e) {
				ServiceLogger.logError("The monitor registered a bad URL: " + url, 3);
			}
		}
		ServiceLogger.logDebug("Monitor registered at " + url, 3);
	}

	/** The URL of the monitor's web entry, or null when no monitor has registered. */
	public synchronized String getMonitorServerURL() {
		return monitorURL;
	}

	/** The user's password, for a user of the active realm; null for anyone else. */
	public String getPassword(String user, String realm) {
		SecurityService service = UserDataToolkit.getSecurityService();
		if (service == null || user == null || (realm != null && !realm.equals(ServerEnv.getActiveRealm())))
			return null;
		try {
			return service.getUser(user).getPassword();
		} catch (NoSuchUserException e) {
			return null;
		}
	}

	/** Whether user is an administrator of the active realm and password is the user's. */
	public boolean isAdminUser(String encoding, String user, String password) {
		SecurityService service = UserDataToolkit.getSecurityService();
		String known = getPassword(user, null);
		return service != null && known != null && known.equals(password) && service.isAdminUser(user);
	}

	public String getActiveRealm() {
		return ServerEnv.getActiveRealm();
	}

	private static JRTaskManager taskManager() {
		HttpRptServer server = HttpUtil.getHttpRptServer();
		return server instanceof JRRptServer ? ((JRRptServer) server).getTaskManager() : null;
	}

	public Vector getAllTaskStatistics() {
		JRTaskManager tm = taskManager();
		return tm == null ? new Vector() : tm.getReportStatistics();
	}

	public long getServerCurrentTime() {
		return System.currentTimeMillis();
	}

	/** Stops the run of the task; the task type does not change how. */
	public void stopTask(String taskID, int taskType) {
		JRTaskManager tm = taskManager();
		if (tm == null || !tm.getScheduleTaskManager().stopActiveTask(taskID))
			ServiceLogger.logError("No run of task " + taskID + " to stop", 3);
	}

	/** Ends the run of the task as stopTask does: a run is ended by interrupting its thread. */
	public void killTask(String taskID, int taskType) {
		stopTask(taskID, taskType);
	}
}
