package jet.server.monitor.jrmon.task;

import jet.server.log.ServiceLogger;

/**
 * Calls the task monitor's update every interval until stopRun.
 */
public class TaskMonitorThread extends Thread {
	private final JRTaskMonitor monitor;
	private volatile boolean running = true;

	public TaskMonitorThread(JRTaskMonitor monitor) {
		super("TaskMonitorThread");
		this.monitor = monitor;
		setDaemon(true);
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(Math.max(1, monitor.getInterval()));
			} catch (InterruptedException e) {
				// stopRun or a spurious wake: the loop test decides
			}
			try {
				if (running)
					monitor.update();
			} catch (RuntimeException e) {
				ServiceLogger.logError(e);
			}
		}
	}

	/** Ends the loop. */
	public void stopRun() {
		running = false;
		interrupt();
	}
}
