/*
 * Holds one task run for JRTaskMonitor. The constructor fixes the identity fields: report name,
 * type, server, source and user. The setters fill in the status, times, run host and port, pages,
 * result file and failure details as the run progresses. The type code is turned into its name
 * once, at construction, and each getter returns the stored value, with times and pages at 0 and
 * the run port at -1 until set.
 */
package jet.server.monitor.jrmon.task;

import jet.server.monitor.api.task.TaskInfo;

/**
 * A task run as JRTaskMonitor keeps it. Task_Type names the type codes of the report server.
 */
public class JRTaskInfo implements TaskInfo {
	/** Type names by code: 1 a task run at once, 2 a scheduled task, which may run again under its id. */
	public static final String[] Task_Type = { "Unknown", "Immediate", "Scheduled" };

	/**
	 * Not final: setTaskID can replace it after construction.
	 */
	private String taskID;
	private final String reportName;
	private final String taskType;
	private final String serverName;
	private long submittedTime;
	private long startedTime;
	private long finishedTime;
	private final String reportSource;
	private final String userName;
	private int taskStatus;
	private String runHost;
	/**
	 * -1 means the run's port is not known yet.
	 */
	private int runPort = -1;
	private int reportPages;
	private String resultFileName;
	private String reason;
	private String engineInfo;
	private String failedInfo;
	/**
	 * Set only through setFailedToRun; MonitorIndexServlet uses it to show failedInfo instead of
	 * reason.
	 */
	private boolean failedToRun;

	/**
	 * Of these seven values, taskID and submittedTime can still change through their setters; the
	 * other five stay fixed for the object's life.
	 */
	public JRTaskInfo(String taskID, String reportName, int taskType, String serverName, long submittedTime,
			String reportSource, String userName) {
		this.taskID = taskID;
		this.reportName = reportName;
		// Codes outside the table's range map to Unknown, e.g. 2 gives Scheduled but 5 or -1 gives
		// Unknown.
		this.taskType = taskType >= 0 && taskType < Task_Type.length ? Task_Type[taskType] : Task_Type[0];
		this.serverName = serverName;
		this.submittedTime = submittedTime;
		this.reportSource = reportSource;
		this.userName = userName;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public String getReportName() {
		return reportName;
	}

	public String getTaskType() {
		return taskType;
	}

	public String getServerName() {
		return serverName;
	}

	public String getReportSource() {
		return reportSource;
	}

	public String getUserName() {
		return userName;
	}

	public long getSubmittedTime() {
		return submittedTime;
	}

	public void setSubmittedTime(long submittedTime) {
		this.submittedTime = submittedTime;
	}

	public long getStartedTime() {
		return startedTime;
	}

	public void setStartedTime(long startedTime) {
		this.startedTime = startedTime;
	}

	public long getFinishedTime() {
		return finishedTime;
	}

	public void setFinishedTime(long finishedTime) {
		this.finishedTime = finishedTime;
	}

	public int getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getRunHost() {
		return runHost;
	}

	public void setRunHost(String runHost) {
		this.runHost = runHost;
	}

	public int getRunPort() {
		return runPort;
	}

	public void setRunPort(int runPort) {
		this.runPort = runPort;
	}

	public int getReportPages() {
		return reportPages;
	}

	/** The same figure as getReportPages. */
	public int getTotalPages() {
		return reportPages;
	}

	public void setReportPages(int reportPages) {
		this.reportPages = reportPages;
	}

	public String getResultFileName() {
		return resultFileName;
	}

	public void setResultFileName(String resultFileName) {
		this.resultFileName = resultFileName;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getEngineInfo() {
		return engineInfo;
	}

	public void setEngineInfo(String engineInfo) {
		this.engineInfo = engineInfo;
	}

	public String getFailedInfo() {
		return failedInfo;
	}

	public void setFailedInfo(String failedInfo) {
		this.failedInfo = failedInfo;
	}

	public boolean isFailedToRun() {
		return failedToRun;
	}

	/**
	 * One-way flag: no setter clears it, so a task that has failed to run stays marked.
	 */
	public void setFailedToRun() {
		failedToRun = true;
	}
}
