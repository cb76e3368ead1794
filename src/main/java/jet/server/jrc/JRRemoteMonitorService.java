package jet.server.jrc;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.intf.jrs.RemoteMonitorCounter;
import jet.server.intf.jrs.RemoteMonitorService;
import jet.server.log.ServiceLogger;
import jet.server.rmi.RemoteObjectFactory;

/**
 * The report server's service for the monitor program, bound as "RemoteMonitorService". It keeps
 * the monitor's URL and hands the task manager's task events to the monitor's receiver, looked up
 * at the URL's host and the report server's monitor.rmi.port setting (1248 when unset).
 * Administrator checks go through a Security and task statistics and control through a
 * TaskControl, set by the security and the task manager; until they are set, the settings
 * admin.user and admin.password (unset by default) name the one administrator, there are no
 * statistics, and stopTask and killTask only log.
 */
public class JRRemoteMonitorService implements RemoteMonitorService {
	public static final String NAME = "RemoteMonitorService";
	public static final String MONITOR_COUNTER_NAME = "MonitorCounter";
	public static final int DEFAULT_MONITOR_RMI_PORT = 1248;

	/** The administrator checks of the realm's security. */
	public interface Security {
		boolean isAdminUser(String encoding, String user, String password);

		String getPassword(String user, String realm);
	}

	/** The task manager's statistics and control of task runs. */
	public interface TaskControl {
		/** One Properties a report, with the keys RemoteMonitorService.getAllTaskStatistics names. */
		Vector getAllTaskStatistics();

		void stopTask(String taskID, int taskType);

		void killTask(String taskID, int taskType);
	}

	private static JRRemoteMonitorService current;
	private static Security security;
	private static TaskControl taskControl;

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

	public static synchronized void setSecurity(Security s) {
		security = s;
	}

	public static synchronized void setTaskControl(TaskControl tc) {
		taskControl = tc;
	}

	private static synchronized Security security() {
		return security;
	}

	private static synchronized TaskControl taskControl() {
		return taskControl;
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

	private static String setting(String key) {
		String value = ServerEnv.getInstallProps().getProperty(key);
		return value == null || value.length() == 0 ? null : value;
	}

	public String getPassword(String user, String realm) {
		Security s = security();
		if (s != null)
			return s.getPassword(user, realm);
		String admin = setting("admin.user");
		if (admin == null || user == null || !admin.equals(user))
			return null;
		if (realm != null && !realm.equals(ServerEnv.getActiveRealm()))
			return null;
		return setting("admin.password");
	}

	public boolean isAdminUser(String encoding, String user, String password) {
		Security s = security();
		if (s != null)
			return s.isAdminUser(encoding, user, password);
		String admin = setting("admin.user");
		String adminPassword = setting("admin.password");
		return admin != null && adminPassword != null && admin.equals(user) && adminPassword.equals(password);
	}

	public String getActiveRealm() {
		return ServerEnv.getActiveRealm();
	}

	public Vector getAllTaskStatistics() {
		TaskControl tc = taskControl();
		Vector v = tc == null ? null : tc.getAllTaskStatistics();
		return v == null ? new Vector() : v;
	}

	public long getServerCurrentTime() {
		return System.currentTimeMillis();
	}

	public void stopTask(String taskID, int taskType) {
		TaskControl tc = taskControl();
		if (tc != null)
			tc.stopTask(taskID, taskType);
		else
			ServiceLogger.logError("No task manager to stop task " + taskID, 3);
	}

	public void killTask(String taskID, int taskType) {
		TaskControl tc = taskControl();
		if (tc != null)
			tc.killTask(taskID, taskType);
		else
			ServiceLogger.logError("No task manager to kill task " + taskID, 3);
	}
}
