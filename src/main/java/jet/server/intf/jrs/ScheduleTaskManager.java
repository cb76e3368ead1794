package jet.server.intf.jrs;

import java.util.Properties;
import java.util.Vector;

/**
 * Starts, lists and stops the runs of scheduled tasks.
 */
public interface ScheduleTaskManager {
	/**
	 * Starts a run of the task the props describe (jrs.task_id, jrs.task_class, jrs.uid) and
	 * returns its task id.
	 */
	String runTask(Properties props) throws Exception;

	/** The running runs, as JRActiveTaskRecord objects. */
	Vector getActiveTasks();

	/** The running runs of that user. */
	Vector getActiveTasksByUser(String uid);

	/** Stops a run of that task; false when none runs. */
	boolean stopActiveTask(String taskId);

	/** Stops a run of that task if it is the user's; false otherwise. */
	boolean stopActiveTaskByUser(String taskId, String uid);
}
