/*
 * Records the runs of one report. The name and the first submission time are fixed at construction
 * and read without a lock. The run count and the details of the latest run change under this
 * object's lock, so readers on other threads see current values.
 */
package jet.server.monitor.jrmon.task;

import jet.server.monitor.api.task.TaskStatistic;

/**
 * The runs of one report; shared between threads, so its changes are synchronized.
 */
public class JRTaskStatistic implements TaskStatistic {
	private final String reportName;
	private final long firstSubmittedTime;
	private int runTimes;
	/**
	 * Each last* field stays null or 0 until its setter is first called.
	 */
	private String lastCatalogName;
	private long lastSubmittedTime;
	private String lastTaskID;
	private String lastUser;
	private int lastPageNumber;

	/**
	 * runTimes is the starting count that runOnce adds to; for example, starting at 1, two runOnce
	 * calls give 3.
	 */
	public JRTaskStatistic(String reportName, long firstSubmittedTime, int runTimes) {
		this.reportName = reportName;
		this.firstSubmittedTime = firstSubmittedTime;
		this.runTimes = runTimes;
	}

	public String getReportName() {
		return reportName;
	}

	public long getFirstSubmittedTime() {
		return firstSubmittedTime;
	}

	public synchronized int getRunTimes() {
		return runTimes;
	}

	/** Counts one more run. */
	public synchronized void runOnce() {
		// The increment is a read and a write, so the lock keeps two runs counted at once from
		// losing one.
		runTimes++;
	}

	public synchronized String getLastCatalogName() {
		return lastCatalogName;
	}

	public synchronized void setLastCatalogName(String lastCatalogName) {
		this.lastCatalogName = lastCatalogName;
	}

	public synchronized long getLastSubmittedTime() {
		return lastSubmittedTime;
	}

	public synchronized void setLastSubmittedTime(long lastSubmittedTime) {
		this.lastSubmittedTime = lastSubmittedTime;
	}

	public synchronized String getLastTaskID() {
		return lastTaskID;
	}

	public synchronized void setLastTaskID(String lastTaskID) {
		this.lastTaskID = lastTaskID;
	}

	public synchronized String getLastUser() {
		return lastUser;
	}

	public synchronized void setLastUser(String lastUser) {
		this.lastUser = lastUser;
	}

	public synchronized int getLastPageNumber() {
		return lastPageNumber;
	}

	/** Sets the page count of the last run. */
	public synchronized void setLastPageeNumber(int lastPageNumber) {
		this.lastPageNumber = lastPageNumber;
	}
}
