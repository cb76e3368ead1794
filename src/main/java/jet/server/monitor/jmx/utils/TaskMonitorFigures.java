/*
 * Publishes the running monitor's task counters and averages as read-only JMX attributes. Each
 * read looks the task monitor up again through JRMonitorService.getCurrent(), so the figures
 * follow whichever monitor is current and read 0 while none is.
 */
package jet.server.monitor.jmx.utils;

import jet.server.monitor.jrmon.JRMonitorService;
import jet.server.monitor.jrmon.task.JRTaskMonitor;

/**
 * The figures of the running monitor's task monitor; 0 while none runs.
 */
public class TaskMonitorFigures implements TaskMonitorFiguresMXBean {
	/**
	 * Returns null when no monitor is current, and also before start, while getTaskMonitor still
	 * returns null.
	 */
	private static JRTaskMonitor tm() {
		JRMonitorService s = JRMonitorService.getCurrent();
		return s == null ? null : s.getTaskMonitor();
	}

	public int getWaitingRptNums() {
		JRTaskMonitor tm = tm();
		return tm == null ? 0 : tm.getWaitingRptNums();
	}

	public int getRunningRptNums() {
		JRTaskMonitor tm = tm();
		return tm == null ? 0 : tm.getRunningRptNums();
	}

	public int getFinishedRptNums() {
		JRTaskMonitor tm = tm();
		return tm == null ? 0 : tm.getFinishedRptNums();
	}

	public int getFailedRptNums() {
		JRTaskMonitor tm = tm();
		// Counts the entries of the failed-task list, since the task monitor has no failed counter
		// of its own.
		return tm == null ? 0 : tm.getAllFailedTasks().size();
	}

	public int getFinishedRptPages() {
		JRTaskMonitor tm = tm();
		return tm == null ? 0 : tm.getFinishedRptPages();
	}

	public int getAvgProcessTimeByRpt() {
		JRTaskMonitor tm = tm();
		return tm == null ? 0 : tm.getAvgProcessTimeByRpt();
	}

	public int getAvgWaitTimeByRpt() {
		JRTaskMonitor tm = tm();
		return tm == null ? 0 : tm.getAvgWaitTimeByRpt();
	}

	public int getAvgSubmitRptNumsByUser() {
		JRTaskMonitor tm = tm();
		return tm == null ? 0 : tm.getAvgSubmitRptNumsByUser();
	}
}
