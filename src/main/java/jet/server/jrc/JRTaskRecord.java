/*
 * Serializable record of one scheduled task run, stored as a value in the shared running-task map.
 * It holds the task properties, the task and run IDs read from them, the status, run count, start
 * time and the assigned member's ID. getActiveTaskRecord builds a summary on first use and caches
 * it in a transient field, so each deserialized copy builds its own.
 */
package jet.server.jrc;

import java.io.Serializable;
import java.sql.Date;
import java.util.Properties;

import jet.cs.CSUtil;
import jet.server.jrserver.JRActiveTaskRecord;

class JRTaskRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	private String taskID;
	private String runTaskID;
	public static enum TaskStatus { WAITTING, RUNNING, FINISHED };
	/**
	 * New records start as RUNNING, and isRunning tests only for that status.
	 */
	private TaskStatus status = TaskStatus.RUNNING;
	private int runTimes = 0;
	private Properties taskProp;
	private long startedTime;
	private transient JRActiveTaskRecord activeTaskRecord;
	/**
	 * An int cluster member ID that listeners compare with == against the local member.
	 */
	private int member;

	public JRTaskRecord(Properties props) {
		taskProp = props;
		runTaskID = props.getProperty("jrs.run_task_id");
		taskID = props.getProperty("jrs.task_id");
		// Set only here, so a re-run that reuses the record keeps the first start time.
		startedTime = System.currentTimeMillis();
	}
	
	public String toString() {
		return getClass().getSimpleName() + "[" + taskID + "(" + runTaskID + ")" + ", status=" + status + ", runTimes=" + runTimes + ", member=" + member + "]";
	}

	public void setRunTaskID(String runTaskID) {
		this.runTaskID = runTaskID;
	}

	/**
	 * Get the internal run task id.
	 * @return the ID that uniquely specifies the task run
	 */
	public String getRunTaskID() {
		return runTaskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	/**
	 * Get the internal task id.
	 * @return the ID that uniquely specifies the task
	 */
	public String getTaskID() {
		return taskID;
	}

	public void setMember(int member) {
		this.member = member;
	}

	public int getMember() {
		return member;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public void incRunTimes() {
		runTimes++;
	}

	public int getRunTimes() {
		return runTimes;
	}

	public boolean isRunning() {
		return status == TaskStatus.RUNNING;
	}

	public String getUid() {
		return taskProp.getProperty("jrs.uid");
	}

	public Properties getTaskProp() {
		return taskProp;
	}

	public void setTaskProp(Properties props) {
		taskProp = props;
	}

	public Object getTaskProperty(String propName) {
		// Uses Properties.get, so the value is returned as stored, without getProperty's default
		// lookup.
		return taskProp.get(propName);
	}

	// get active task info of JRActiveTaskRecord class
	public JRActiveTaskRecord getActiveTaskRecord() {
		// Built once and cached. Later changes to the properties are not reflected until the
		// record is deserialized again.
		if (activeTaskRecord == null) {
			activeTaskRecord = new JRActiveTaskRecord(new java.sql.Date(startedTime), "", taskProp
					.getProperty("jrs.uid"), taskID, taskProp
					.getProperty("jrs.task_class"), CSUtil.parseInt(taskProp
					.getProperty("jrs.launch_type"), 0), taskProp
					.getProperty("jrs.catalog"), taskProp.getProperty("jrs.report"),
					taskProp.getProperty("jrs.param_file"), "", taskProp
							.getProperty("jrs.schedule_name"), "", runTaskID);
		}
		return activeTaskRecord;
	}
}
