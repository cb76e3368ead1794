package jet.server.monitor.api.task;

import java.util.Properties;
import java.util.Vector;

import jet.server.monitor.api.MonitorService;

/**
 * The monitor's model of the report server's task runs. The lists are Vectors of TaskInfo.
 */
public interface TaskMonitor {
	void start();

	void stop();

	void restart();

	boolean isStarted();

	/** Drops the finished tasks past the save limits. */
	void update();

	int getInterval();

	void setInterval(int interval);

	int getDuration();

	void setDuration(int duration);

	MonitorService getMonitorService();

	/** Takes a task event: kind 0 submitted, 1 started or status, 2 finished, 3 failed. */
	void addTask(int kind, Properties info);

	Vector getAllWaitingTasks();

	Vector getWaitingTasksByUser(String userName);

	Vector getAllRunningTasks();

	Vector getRunningTasksByUser(String userName);

	Vector getAllFinishedTasks();

	Vector getFinishedTasksByUser(String userName);

	Vector getAllFinishedTasks(int minutes);

	Vector getFinishedTasksByUser(String userName, int minutes);

	Vector getAllFailedTasks();

	Vector getFailedTasksByUser(String userName);

	TaskInfo getTask(String id);

	void stopTask(TaskInfo taskInfo);

	void killTask(TaskInfo taskInfo);

	int getWaitingRptNums();

	int getRunningRptNums();

	int getFinishedRptNums();

	int getFinishedRptNums(int minutes);

	int getFinishedRptPages();

	int getFinishedRptPages(int minutes);

	int getAvgProcessTimeByRpt();

	int getAvgWaitTimeByRpt();

	int getAvgSubmitRptNumsByUser();

	int getRptNumsSubmittedByUser(String userName);

	/** A Vector of TaskStatistic. */
	Vector getAllTaskStatistics();

	TaskStatistic getTaskStatistic(String rptName);
}
