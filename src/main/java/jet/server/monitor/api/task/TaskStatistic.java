/*
 * Read-only view of one report's run count and the details of its first and latest submission.
 */
package jet.server.monitor.api.task;

/**
 * The runs of one report.
 */
public interface TaskStatistic {
	String getReportName();

	long getFirstSubmittedTime();

	int getRunTimes();

	String getLastCatalogName();

	long getLastSubmittedTime();

	String getLastTaskID();

	String getLastUser();

	int getLastPageNumber();
}
