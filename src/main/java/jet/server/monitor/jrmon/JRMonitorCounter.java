package jet.server.monitor.jrmon;

import java.util.Properties;

import jet.server.intf.jrs.RemoteMonitorCounter;
import jet.server.monitor.jrmon.task.JRTaskMonitor;

/**
 * The monitor's receiver of task events: hands each event from the report server to the task
 * monitor.
 */
public class JRMonitorCounter implements RemoteMonitorCounter {
	private final JRTaskMonitor taskMonitor;

	public JRMonitorCounter(JRTaskMonitor taskMonitor) {
		this.taskMonitor = taskMonitor;
	}

	public void addTask(int kind, Properties info) {
		taskMonitor.addTask(kind, info);
	}
}
