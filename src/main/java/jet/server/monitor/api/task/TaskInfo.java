package jet.server.monitor.api.task;

/**
 * A task run as the monitor knows it; times are on the monitor's clock, 0 when not yet reached.
 */
public interface TaskInfo {
	String getTaskID();

	String getUserName();

	String getReportName();

	String getReportSource();

	/** The name of the task's type. */
	String getTaskType();

	int getTaskStatus();

	String getServerName();

	String getRunHost();

	/** The port of the run, -1 when unknown. */
	int getRunPort();

	long getSubmittedTime();

	long getStartedTime();

	long getFinishedTime();

	int getReportPages();

	String getResultFileName();

	String getReason();

	String getEngineInfo();

	String getFailedInfo();

	boolean isFailedToRun();
}
