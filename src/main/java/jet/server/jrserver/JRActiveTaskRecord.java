package jet.server.jrserver;

import java.io.Serializable;
import java.sql.Date;

/**
 * What a user sees of one running task run. Serializable, because the lists of runs are sent
 * between servers.
 */
public class JRActiveTaskRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date startedTime;
	private String status;
	private String uid;
	private String taskId;
	private String taskClass;
	private int launchType;
	private String catalog;
	private String report;
	private String paramFile;
	private String reports;
	private String scheduleName;
	private String paramValues;
	private String runTaskId;

	public JRActiveTaskRecord(Date startedTime, String status, String uid, String taskId, String taskClass,
			int launchType, String catalog, String report, String paramFile, String reports, String scheduleName,
			String paramValues, String runTaskId) {
		this.startedTime = startedTime;
		this.status = status;
		this.uid = uid;
		this.taskId = taskId;
		this.taskClass = taskClass;
		this.launchType = launchType;
		this.catalog = catalog;
		this.report = report;
		this.paramFile = paramFile;
		this.reports = reports;
		this.scheduleName = scheduleName;
		this.paramValues = paramValues;
		this.runTaskId = runTaskId;
	}

	public Date getStartedTime() {
		return startedTime;
	}

	/** The engine's status of the run. */
	public String getStatus() {
		return status;
	}

	public String getUid() {
		return uid;
	}

	public String getTaskId() {
		return taskId;
	}

	/** The task type: the class of the task. */
	public String getTaskClass() {
		return taskClass;
	}

	public int getLaunchType() {
		return launchType;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getReport() {
		return report;
	}

	public String getParamFile() {
		return paramFile;
	}

	/** The reports of the run. */
	public String getReports() {
		return reports;
	}

	/** The task name. */
	public String getScheduleName() {
		return scheduleName;
	}

	public String getParamValues() {
		return paramValues;
	}

	public String getRunTaskId() {
		return runTaskId;
	}

	public String toString() {
		return "JRActiveTaskRecord[" + taskId + "(" + runTaskId + "), " + taskClass + ", " + uid + "]";
	}
}
