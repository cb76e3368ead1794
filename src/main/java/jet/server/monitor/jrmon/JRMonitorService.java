package jet.server.monitor.jrmon;

import java.io.IOException;

import jet.cs.ExProperties;
import jet.server.intf.jrs.RemoteMonitorService;
import jet.server.log.ServiceLogger;
import jet.server.monitor.api.MonitorService;
import jet.server.monitor.jmx.utils.MBeanFactory;
import jet.server.monitor.jrmon.task.JRTaskMonitor;
import jet.server.rmi.RemoteObjectFactory;

/**
 * The monitor program. main starts it with -Dmonitor.home=<folder>: it reads its settings, starts
 * its registry and web server, waits for the report server, then starts the task monitor and
 * binds the receiver of task events under MonitorEnv.getMonitorCounterName().
 */
public class JRMonitorService implements MonitorService {
	private static JRMonitorService current;

	private JRTaskMonitor taskMonitor;
	private boolean started;

	public static void main(String[] args) throws Exception {
		final JRMonitorService service = new JRMonitorService();
		service.start();
		Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
			public void run() {
				service.stop();
			}
		});
		System.out.println("Monitor ready on port " + MonitorEnv.getProperties().getProperty(
				MonitorEnv.MONITOR_SERVICE_PORT, MonitorEnv.DEFAULT_MONITOR_SERVICE_PORT) + ", home "
				+ MonitorEnv.getHomePath());
	}

	/** The started monitor of this program, or null. */
	public static synchronized JRMonitorService getCurrent() {
		return current;
	}

	public int getDefaultInterval() {
		return MonitorEnv.getDefaultRefreshInterval();
	}

	public RemoteMonitorService getRemoteMonitorService() {
		return MonitorEnv.getAdminRemoteMonitorService();
	}

	/** The task monitor, or null before start. */
	public JRTaskMonitor getTaskMonitor() {
		return taskMonitor;
	}

	/** Starts the monitor; returns once the report server has been found. */
	public synchronized void start() throws IOException {
		if (started)
			return;
		MonitorEnv.check();
		MonitorEnv.initMon(new ExProperties());
		taskMonitor = new JRTaskMonitor(this);
		taskMonitor.start();
		RemoteObjectFactory.bind(MonitorEnv.getMonitorCounterName(), new JRMonitorCounter(taskMonitor));
		started = true;
		synchronized (JRMonitorService.class) {
			current = this;
		}
	}

	/** Restarts the web server with the settings and the task monitor. */
	public synchronized void restart() {
		MonitorEnv.restartMonitorServer();
		taskMonitor.restart();
	}

	/** Stops the task monitor, the MBeans, the registry and the web server. */
	public synchronized void stop() {
		if (!started)
			return;
		started = false;
		synchronized (JRMonitorService.class) {
			if (current == this)
				current = null;
		}
		try {
			taskMonitor.stop();
			MBeanFactory.getInstance().stop();
		} finally {
			MonitorEnv.shutdownMonitorServer();
		}
		ServiceLogger.logDebug("Monitor stopped", 3);
	}

	public synchronized boolean isStarted() {
		return started;
	}
}
