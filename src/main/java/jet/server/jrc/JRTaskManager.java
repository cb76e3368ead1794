package jet.server.jrc;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.cs.TaskIntf;
import jet.server.ServerEnv;
import jet.server.api.cluster.ClusterException;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.intf.jrs.ScheduleTaskManager;
import jet.server.log.ServiceLogger;
import jet.server.schedule.LaunchableObj;
import jet.server.schedule.StartListener;
import jet.server.schedule.TerminationListener;

/**
 * Runs task runs on this server. Each run is a LaunchableObj on its own thread; a run whose
 * jrs.timeout (milliseconds, 0 or none for no limit) passes is stopped as timed out. When a run
 * ends, its entry leaves the schedule task manager's map. The monitor, when one has registered, is
 * told of each run submitted (event 0), started (1), finished (2) and failed (3).
 */
public class JRTaskManager {
	private JRClusterService clusterService;
	private JRScheduleTaskManager scheduleTaskManager;
	private Vector activeRuns = new Vector();
	private Timer timer = new Timer("task-timeouts", true);
	private final Hashtable statistics = new Hashtable();

	/** The task statuses told to the monitor. */
	public static final int STATUS_WAITING = 0, STATUS_RUNNING = 4, STATUS_FINISHED = 6, STATUS_FAILED = 7;

	public JRTaskManager() throws ClusterException {
		clusterService = new JRClusterService();
		scheduleTaskManager = new JRScheduleTaskManager(this);
	}

	/** The cluster-wide registry of runs, where runs are started, listed and stopped. */
	public ScheduleTaskManager getScheduleTaskManager() {
		return scheduleTaskManager;
	}

	public JRClusterService getClusterService() throws ClusterException {
		return clusterService;
	}

	/**
	 * Starts a run of task on its own thread and returns its launch. A null task is made from the
	 * class named in props jrs.task_class; when that class is missing or not a TaskIntf the
	 * launch ends with the CS_ERR_50 message.
	 */
	public LaunchableObj runTask(TaskIntf task, Properties props) throws Exception {
		if (task == null) {
			task = createTask(props);
		}
		long timeout = CSUtil.parseInt(props.getProperty("jrs.timeout"), 0);
		LaunchableObj launch = new LaunchableObj(task, timeout);
		launch.setUid(props.getProperty("jrs.uid"));
		launch.setLaunchType(CSUtil.parseInt(props.getProperty("jrs.launch_type"), 0));
		launch.setSubmitTime(System.currentTimeMillis());
		final Run run = new Run(props.getProperty("jrs.task_id"), props.getProperty("jrs.run_task_id"), launch);
		launch.addStartListener(run);
		launch.addTerminationListener(run);
		submitted(run, props);
		run.thread = new Thread(launch, "task-" + run.runTaskId);
		activeRuns.addElement(run);
		if (timeout > 0) {
			run.timeoutTask = new TimerTask() {
				public void run() {
					timeOut(run);
				}
			};
			timer.schedule(run.timeoutTask, timeout);
		}
		scheduleTaskManager.updatePendingReports(activeRuns.size());
		run.thread.start();
		return launch;
	}

	private TaskIntf createTask(Properties props) {
		String className = props.getProperty("jrs.task_class");
		try {
			Class cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			if (!TaskIntf.class.isAssignableFrom(cls)) {
				ServiceLogger.logError("JRTaskManager:: " + className + " is not a task", 3);
				return null;
			}
			try {
				Constructor ctor = cls.getConstructor(new Class[] { Properties.class });
				return (TaskIntf) ctor.newInstance(new Object[] { props });
			} catch (NoSuchMethodException e) {
				return (TaskIntf) cls.getConstructor().newInstance();
			}
		} catch (Throwable e) {
			ServiceLogger.logError(e);
			return null;
		}
	}

	private void timeOut(Run run) {
		if (!activeRuns.contains(run)) {
			return;
		}
		ServiceLogger.logDebug("JRTaskManager:: timed out " + run.runTaskId, 4);
		run.launch.setTimeIsOut();
		run.launch.setError(LaunchableObj.TIMEOUT_ERROR);
		run.launch.setMessage("Timed out after " + run.launch.getTimeoutValue() + " ms");
		run.launch.beforeStopLaunch(run.thread, true);
		run.thread.interrupt();
	}

	/** Tells the monitor of the new run and counts it in its report's statistic. */
	private void submitted(Run run, Properties props) {
		String report = props.getProperty("jrs.report", props.getProperty("jrs.task_class", ""));
		String now = String.valueOf(System.currentTimeMillis());
		Properties info = event(run, STATUS_WAITING);
		info.setProperty("rptName", report);
		info.setProperty("taskType", CSUtil.parseInt(props.getProperty("jrs.launch_type"), 0) == 0 ? "1" : "2");
		info.setProperty("serverName", String.valueOf(ServerEnv.getServerName()));
		info.setProperty("submitTime", now);
		info.setProperty("rptSource", props.getProperty("jrs.catalog", ""));
		info.setProperty("userName", props.getProperty("jrs.uid", ""));
		synchronized (statistics) {
			Properties stat = (Properties) statistics.get(report);
			if (stat == null) {
				statistics.put(report, stat = new Properties());
				stat.setProperty("rptName", report);
				stat.setProperty("firstSubmitTime", now);
				stat.setProperty("rptPages", "0");
			}
			stat.setProperty("runTimesNumber", String.valueOf(CSUtil.parseInt(stat.getProperty("runTimesNumber"), 0) + 1));
			stat.setProperty("rptSource", info.getProperty("rptSource"));
			stat.setProperty("submitTime", now);
			stat.setProperty("taskID", info.getProperty("taskID"));
			stat.setProperty("userName", info.getProperty("userName"));
		}
		JRRemoteMonitorService.notifyMonitor(0, info);
	}

	private static Properties event(Run run, int status) {
		Properties info = new Properties();
		info.setProperty("taskID", String.valueOf(run.taskId));
		info.setProperty("taskStatus", String.valueOf(status));
		return info;
	}

	/** One statistic a report run here: its runs, first and last submission, last task and user. */
	public Vector getReportStatistics() {
		synchronized (statistics) {
			Vector v = new Vector();
			for (java.util.Enumeration e = statistics.elements(); e.hasMoreElements();) {
				v.addElement(((Properties) e.nextElement()).clone());
			}
			return v;
		}
	}

	/** Stops the first local run of that task id; false when none runs here. */
	public boolean stopActiveTask(String taskId) {
		Run[] runs = (Run[]) activeRuns.toArray(new Run[0]);
		for (int i = 0; i < runs.length; i++) {
			if (runs[i].taskId != null && runs[i].taskId.equals(taskId)) {
				stop(runs[i]);
				return true;
			}
		}
		return false;
	}

	private void stop(Run run) {
		run.launch.setCanceled();
		run.launch.beforeStopLaunch(run.thread, false);
		run.thread.interrupt();
	}

	/** The launches of the runs on this server. */
	public Vector getActiveLaunches() {
		Vector v = new Vector();
		Run[] runs = (Run[]) activeRuns.toArray(new Run[0]);
		for (int i = 0; i < runs.length; i++) {
			v.addElement(runs[i].launch);
		}
		return v;
	}

	/** Stops the local runs and the timeouts, and stops listening to the map of runs. */
	public void shutdown() {
		Run[] runs = (Run[]) activeRuns.toArray(new Run[0]);
		for (int i = 0; i < runs.length; i++) {
			stop(runs[i]);
		}
		timer.cancel();
		try {
			MapFactory.getMap(MapAttr.SCHEDULE_RUNING_TASKS).removeListener(scheduleTaskManager);
		} catch (ClusterException e) {
			ServiceLogger.logError(e);
		}
	}

	/** One run on this server; told when its launch starts and ends. */
	class Run implements StartListener, TerminationListener {
		final String taskId;
		final String runTaskId;
		final LaunchableObj launch;
		Thread thread;
		TimerTask timeoutTask;

		Run(String taskId, String runTaskId, LaunchableObj launch) {
			this.taskId = taskId;
			this.runTaskId = runTaskId;
			this.launch = launch;
		}

		public void started(Object source) {
			Properties info = event(this, STATUS_RUNNING);
			info.setProperty("startTime", String.valueOf(System.currentTimeMillis()));
			info.setProperty("runHost", String.valueOf(ServerEnv.getLocalRMIHost()));
			info.setProperty("runPort", String.valueOf(ServerEnv.getRMIPort()));
			JRRemoteMonitorService.notifyMonitor(1, info);
		}

		public void terminated(Object source) {
			if (!activeRuns.removeElement(this)) {
				return;
			}
			if (launch.getMessage().length() > 0) {
				Properties info = event(this, STATUS_FAILED);
				info.setProperty("failedInfo", launch.getMessage());
				JRRemoteMonitorService.notifyMonitor(3, info);
			} else {
				Properties info = event(this, STATUS_FINISHED);
				info.setProperty("finishTime", String.valueOf(System.currentTimeMillis()));
				info.setProperty("rptPages", "0");
				info.setProperty("runHost", String.valueOf(ServerEnv.getLocalRMIHost()));
				info.setProperty("runPort", String.valueOf(ServerEnv.getRMIPort()));
				JRRemoteMonitorService.notifyMonitor(2, info);
			}
			if (timeoutTask != null) {
				timeoutTask.cancel();
			}
			if (launch.getMessage().length() > 0) {
				ServiceLogger.logError("JRTaskManager:: run " + runTaskId + ": " + launch.getMessage(), 3);
			}
			scheduleTaskManager.removeTask(runTaskId);
			scheduleTaskManager.updatePendingReports(activeRuns.size());
		}
	}
}
