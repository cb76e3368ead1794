package jet.server.schedule;

import guitools.toolkit.JDebug;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import jet.JCliResource;
import jet.cs.CSUtil;
import jet.cs.CustomTaskIntf;
import jet.cs.TaskIntf;
import jet.server.log.ServiceLogger;

/**
 * Runs its task once per run() call, keeps state flags and times, and tells start and termination
 * listeners. While restore-from-file is on, a .act file exists for the task during the run.
 */
public class LaunchableObj implements Launchable, TerminationListener {
	// error numbers
	public static final int NO_ERROR = 0;

	public static final int RUNTIME_ERROR = 1;

	public static final int TIMEOUT_ERROR = 2;

	public static final int CANCEL_ERROR = 3;

	public static final int ACTIVED_ERROR = 4;

	public static final int DISABLED_ERROR = 5;

	public static final int UNKNOWN_ERROR = -1;

	/**
	 * Constructs a launchable object for the given task and timeout value.
	 */
	public LaunchableObj(TaskIntf taskObj, long timeoutValue) {
		task = taskObj;
		this.timeoutValue = timeoutValue;
	}

	public void addTerminationListener(TerminationListener terListener) {
		// Duplicates are skipped, as decided by contains.
		if (!terminationListeners.contains(terListener)) {
			terminationListeners.addElement(terListener);
		}
	}

	public void removeTerminationListener(TerminationListener terListener) {
		terminationListeners.removeElement(terListener);
	}

	public void addStartListener(StartListener startListener) {
		if (!startListeners.contains(startListener)) {
			startListeners.addElement(startListener);
		}
	}

	public void removeStartListener(StartListener startListener) {
		startListeners.removeElement(startListener);
	}

	/**
	 * Gets the launch type.
	 * 
	 * @return the launch type.
	 */
	public int getLaunchType() {
		return launchType;
	}

	/**
	 * Sets the launch type; values other than 1 and 8 are stored as 0.
	 * 
	 * @param launchType
	 *            the launch type to set.
	 */
	public void setLaunchType(int launchType) {
		if (launchType == 1
				|| launchType == 8) {
			this.launchType = launchType;
		} else {
			this.launchType = 0;
		}
	}

	/**
	 * Sets the tag of chain which has been lauched. If the chain has been
	 * launched, call this interface after 'run()' called
	 */
	public void setPerformed() {
		performed = true;
	}

	/**
	 * Sets that runtime error happened.
	 */
	public void setRuntimeErrorHappened() {
		runtimeError = true;
	}

	/**
	 * Set Time is out
	 */
	public void setTimeIsOut() {
		timedOut = true;
	}

	/**
	 * Set Canceled flag
	 */
	public void setCanceled() {
		// Only cancel sets errorId here. Runtime errors and timeouts set flags alone, so hasError
		// stays false for them unless setError is called.
		canceled = true;
		setError(CANCEL_ERROR);
	}

	/**
	 * Add receiving message to message buffer.
	 * 
	 * @param msg
	 *            The received message
	 */
	public void setMessage(String msg) {
		// null clears the buffer. Other messages are appended, each ending in a newline.
		if (msg == null) {
			message = "";
		} else {
			message = message + msg + "\n";
		}
	}

	/**
	 * Get the launch event message.
	 * 
	 * @return empty string if there is no message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets event object's uid.
	 * 
	 * @return the uid.
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Sets event object's uid.
	 * 
	 * @param uid
	 *            The uid to set.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Gets submit time.
	 * 
	 * @return the submitTime.
	 */
	public long getSubmitTime() {
		return submitTime;
	}

	/**
	 * Sets submit time.
	 * 
	 * @param submitTime
	 *            The submitTime to set.
	 */
	public void setSubmitTime(long submitTime) {
		this.submitTime = submitTime;
	}

	/**
	 * Gets start time.
	 * 
	 * @return the startTime.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Sets start time.
	 * 
	 * @param startTime
	 *            The startTime to set.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Sets end time.
	 * 
	 * @param endTime
	 *            The endTime to set.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Sets the chain's tag indicating its active.
	 */
	public void setActive() {
		active = true;
	}

	/**
	 * Sets the chain's tag indicating it is not active any more.
	 */
	public void setInactive() {
		active = false;
	}

	/**
	 * Is the chain active.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Is the chain performed
	 */
	public boolean isPerformed() {
		return performed;
	}

	/**
	 * Set error type, the value is shown as on constant numbers listed above
	 */
	public void setError(int error) {
		errorId = error;
	}

	/**
	 * Gets errorId
	 * 
	 * @return the errorId.
	 */
	public int getErrorId() {
		return errorId;
	}

	/**
	 * Has error
	 */
	public boolean hasError() {
		return (errorId != NO_ERROR);
	}

	/**
	 * whether chain performed
	 */
	public boolean isChainPerformed() {
		return performed;
	}

	/**
	 * Gets chain's timeout value.
	 * 
	 * @return long
	 */
	public long getTimeoutValue() {
		return timeoutValue;
	}

	/**
	 * Called before a task is stopped.
	 * 
	 * @param taskThread
	 *            the task thread
	 * @param taskTimeout
	 *            whether task time out
	 */
	public void beforeStopLaunch(Thread taskThread, boolean taskTimeout) {
		// A timeout of true keeps the .act file. Because afterRun runs once per run, the later
		// finally block in run then does nothing.
		afterRun(taskTimeout);
	}

	/**
	 * Gets task for this TaskLauncher
	 */
	public TaskIntf getTask() {
		return task;
	}

	public String toString() {
		return getClass().getName() + "@" + hashCode() + ":UID=" + uid
				+ ":Task=" + task;
	}

	/**
	 * the method to run the task launcher
	 */
	public void run() {
		// Reset so afterRun, guarded by this flag, runs once for this run.
		stopped = false;
		try {
			setStartTime(System.currentTimeMillis());
			setActive();
			timedOut = false;
			canceled = false;
			performed = false;
			runtimeError = false;

			boolean buildErr = true;
			if (task != null) {
				// Writes the task's properties to <realmsPath>/<realm>/schedule/<task
				// hashCode>.act, e.g. "/r/realm1/schedule/12345.act". The task must be a
				// CustomTaskIntf. Any failure here is logged and the task still runs.
				if (jet.server.ServerEnv.isRestoreFromFile()) {
					try {
						String rootPath = jet.server.ServerEnv.realmsPath;
						if (!rootPath.endsWith(CSUtil.fileSep))
							rootPath += CSUtil.fileSep;

						String eventDir = rootPath
								+ jet.server.ServerEnv.getActiveRealm()
								+ CSUtil.fileSep + "schedule"
								+ CSUtil.fileSep;

						File dir = new File(eventDir);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// afterRun rebuilds this path from hashCode to delete the file, so the
						// hash must not change during the run.
						String sActFile = eventDir + task.hashCode() + ".act";
						// The properties are read before the file is opened, so a task that cannot
						// give them leaves no open file and no partial .act file.
						Properties props = new Properties();
						CustomTaskIntf customIntf = (CustomTaskIntf) task;
						customIntf.toProperties(props);
						String content = CSUtil.makeNoHeadQuery(props);
						PrintWriter pw = new PrintWriter(new BufferedWriter(
								new FileWriter(sActFile, false)));
						pw.println(content);
						pw.close();
					} catch (Exception e) {
						ServiceLogger.logError(3610001, e.getMessage(),
								3);
					}
				}
				// A start listener that throws skips the task, marks a runtime error and still
				// reaches afterRun.
				notifyStartedListeners();
				task.getRunnableObj().run();
				// After a cancel, runtimeError keeps its current value and the finally block still
				// ends the run.
				if (canceled)
					return;
				buildErr = false;
			} else {
				message = JCliResource.getMessage("CS_ERR_50");
			}

			runtimeError = buildErr;
		} catch (Throwable th) {
			runtimeError = true;
			message = SchdTools.getStackTraceString(th);
		} finally {
			afterRun(false);
		}
	}

	/**
	 * Guarded by stopped, so only the first call per run sets the end time, notifies and removes
	 * the file.
	 */
	protected void afterRun(boolean timeout) {
		// in case of duplicate calling, also from the timeout thread and the run thread at once
		synchronized (this) {
			if (stopped == true)
				return;
			stopped = true;
		}
		setEndTime(System.currentTimeMillis());
		setInactive();
		setPerformed();

		/** The method to call outside listener when completing. */
		notifyTerminationListeners();
		// Reached only after the listeners were told. On timeout the .act file is left in place;
		// a run without a task wrote none.
		if (task != null && jet.server.ServerEnv.isRestoreFromFile() && !timeout) {
			try {
				String rootPath = jet.server.ServerEnv.realmsPath;
				if (!rootPath.endsWith(CSUtil.fileSep))
					rootPath += CSUtil.fileSep;

				String sActFile = rootPath + jet.server.ServerEnv.getActiveRealm() + CSUtil.fileSep
						+ "schedule" + CSUtil.fileSep
						+ task.hashCode() + ".act";

				File file = new File(sActFile);
				file.delete();
			} catch (Exception e) {
				ServiceLogger.logError(3610002, e.getMessage(),
						3);
			}
		}
	}
	
	
	private void resetState() {
		performed = false;
		runtimeError = false;
		timedOut = false;
		canceled = false;
		active = false;
	}

	/**
	 * The method to call outside listener when completing.
	 */
	public void notifyTerminationListeners() {
		notifyTerminated(this);
	}

	private void notifyTerminated(Object obj) {
		Vector listeners = terminationListeners;
		// Last-added listeners run first. Walking backwards lets a listener remove itself during
		// the call. An exception from one listener is logged and the rest still run.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			TerminationListener terListener = (TerminationListener) listeners
					.elementAt(i);
			try {
				terListener.terminated(obj);
			} catch (Exception ex) {
				ServiceLogger.logError(ex);
				JDebug.WARNING(ex);
			}
		}
	}

	/**
	 * The method to call outside started listener.
	 */
	public void notifyStartedListeners() {
		notifyStarted(this);
	}

	private void notifyStarted(Object obj) {
		Vector listeners = startListeners;
		// Unlike termination, an exception here stops the remaining listeners and propagates to
		// the caller.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			StartListener startListener = (StartListener) listeners
					.elementAt(i);
			startListener.started(obj);
		}
	}

	public void terminated(Object obj) {
		// Does nothing for any argument.
		if (obj != null && obj instanceof Launchable) {
			return;
		}
	}

	private int launchType = 0;

	private TaskIntf task = null;

	private boolean performed = false; // the tag indicates the chain has been
										// launched.

	private boolean runtimeError = false;

	private boolean timedOut = false;

	private boolean canceled = false;

	private boolean active = false;

	private boolean stopped = false;

	private int errorId = NO_ERROR;

	// message retrieved when running a chain.
	private String message = "";

	private long timeoutValue = 0; // time out value

	private String uid = null; // event object's uid

	private long submitTime = 0;

	private long startTime = 0;

	private long endTime = 0;

	private Vector terminationListeners = new Vector();

	private Vector startListeners = new Vector();
}
