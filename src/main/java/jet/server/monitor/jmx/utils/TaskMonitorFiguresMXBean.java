/*
 * Getter-only MXBean interface, so each method appears as a read-only attribute named without its
 * get prefix, such as WaitingRptNums.
 */
package jet.server.monitor.jmx.utils;

/**
 * The task monitor's counters and averages.
 */
public interface TaskMonitorFiguresMXBean {
	int getWaitingRptNums();

	int getRunningRptNums();

	int getFinishedRptNums();

	int getFailedRptNums();

	int getFinishedRptPages();

	int getAvgProcessTimeByRpt();

	int getAvgWaitTimeByRpt();

	int getAvgSubmitRptNumsByUser();
}
