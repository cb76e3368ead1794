/*
 * Tracks scheduled task runs in a shared cluster map keyed by run task ID, and starts or stops
 * each run on the member its record is assigned to. runTask and rerunTask choose a member and then
 * put the record with a TaskAction flag. The afterPut and afterRemove callbacks keep a local index
 * from task ID to run task IDs, and they run or stop a task only where the record's member is the
 * local one. Nodes that do not hold the map forward queries and stop requests over RPC to the
 * default share memory node. A member listener refreshes that route on each view change and lets
 * the coordinator re-run tasks whose member has left.
 */
package jet.server.jrc;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jet.ReportEnv;
import jet.server.ServerEnv;
import jet.server.api.TooManyReportsException;
import jet.server.api.cluster.ClusterException;
import jet.server.api.cluster.Member;
import jet.server.cluster.ClusterEnv;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.cluster.blocks.MapFlags;
import jet.server.cluster.blocks.MapListenerAdapter;
import jet.server.cluster.core.ClusterServer;
import jet.server.cluster.core.JRView;
import jet.server.cluster.core.MemberListenerAdapter;
import jet.server.cluster.core.MemberService;
import jet.server.intf.jrs.ScheduleTaskManager;
import jet.server.log.ServiceLogger;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.rmi.rpc.RpcDispatcher;
import jet.server.rmi.rpc.RpcParam;
import jet.server.schedule.SchdTools;

/**
 * Serves as the listener for the running-task map and as the RPC handler registered under
 * SCHEDULE_RUNING_TASKS, so remote nodes call its public query and stop methods by name.
 */
public class JRScheduleTaskManager extends MapListenerAdapter implements ScheduleTaskManager {
	private JRClusterService clusterService;
	private MemberService memberService;
	private JRMember localMember;
	private JRTaskManager taskManager;
	private boolean clusterEnabled;
	private ClusterMap taskMap;
	/**
	 * Maps a task ID to a CopyOnWriteArrayList of its run task IDs, because one task can have
	 * several runs in the map at once. It is filled only from map events and from
	 * reloadRunningTasks.
	 */
	private Map runningTasks;
	/**
	 * The class name is the RPC handler key, so the calling node and the serving node must both
	 * use this class for the name to match.
	 */
	private static final String SCHEDULE_RUNING_TASKS = JRScheduleTaskManager.class.getName();
	/**
	 * Replaced on each view change while request threads read it. A null value means requests are
	 * answered from the local taskMap.
	 */
	private volatile RpcDispatcher rpcDispatcher;

	/**
	 * Carried as the first user flag of every put and remove. afterPut acts on PUT_INIT and
	 * PUT_RE_RUN, and afterRemove starts a stop only for REMOVE_STOP.
	 */
	private enum TaskAction {
		PUT_INIT,
		PUT_RUN_NOTIFY,	//not used
		PUT_RE_RUN,
		REMOVE_STOP,
		REMOVE_FAILED,
		REMOVE_FINISH_NOTIFY
	}

	public JRScheduleTaskManager(JRTaskManager taskManager) throws ClusterException  {
		this.taskManager = taskManager;
		runningTasks = new ConcurrentHashMap();
		localMember = ClusterEnv.getMember();
		taskMap = MapFactory.getMap(MapAttr.SCHEDULE_RUNING_TASKS);
		// The listener is registered even when clustering is off, because runTask also starts
		// local runs through afterPut.
		taskMap.addListener(this);
		clusterEnabled = ClusterEnv.isClusterEnabled();
		if (clusterEnabled) {
			clusterService = taskManager.getClusterService();
			memberService = ClusterServer.getMemberService();
			memberService.addMemberListener(new TaskMemberListener());
			reloadRunningTasks();
			RemoteObjectFactory.registerRpcHandler(SCHEDULE_RUNING_TASKS, this);
			// When clustering is off, this is never called and the dispatcher stays null, so every
			// query runs locally.
			initRpcDispatcher();
		}
	}

	private void addRunningTask(JRTaskRecord task) {
		CopyOnWriteArrayList list = (CopyOnWriteArrayList) runningTasks.get(task.getTaskID());
		if (list == null) {
			list = new CopyOnWriteArrayList();
			runningTasks.put(task.getTaskID(), list);
		}
		// addIfAbsent keeps a repeated put event from listing the same run twice.
		list.addIfAbsent(task.getRunTaskID());
	}

	private void removeRunningTask(JRTaskRecord task) {
		List list = (List) runningTasks.get(task.getTaskID());
		if (list != null) {
			list.remove(task.getRunTaskID());
			// The task entry is dropped once its last run is gone, so the stop methods then find
			// nothing for that task.
			if (list.isEmpty()) {
				runningTasks.remove(task.getTaskID());
			}
		}
	}

	private void reloadRunningTasks() {
		//Only the node holding the SCHEDULE_RUNING_TASKS map rebuilds the local index.
		if (!taskMap.isResourceNode()) {
			return;
		}
		runningTasks.clear();
		for (JRTaskRecord task : (Collection<JRTaskRecord>)taskMap.values()) {
			addRunningTask(task);
		}
	}

	void initRpcDispatcher() {
		//Nodes not holding the map forward the calls to the default share memory node. The new
		//dispatcher is built before it is swapped in, so calls meanwhile keep the old one.
		RpcDispatcher dispatcher = null;
		if (!taskMap.isResourceNode()) {
			try {
				JRMember member = memberService.getDefaultShareMemoryNode();
				dispatcher = RemoteObjectFactory.getRpcDispatcher(member.getHost(), member.getPort());
				ServiceLogger.logDebug("JRScheduleTaskManager:: rpcDispatcher=" + member.getID());
			} catch (Exception e) {
				ServiceLogger.logError(e);
			}
		}
		// Assigned even when null. On the resource node, or after a failed lookup, calls are then
		// served from this node's own map.
		rpcDispatcher = dispatcher;
	}

	//Removes a finished run task from the shared map.
	void removeTask(String taskId) {
		if (taskId == null) {
			return;
		}
		// With REMOVE_FINISH_NOTIFY, afterRemove only updates the run index and does not stop
		// anything.
		taskMap.remove(taskId, MapFlags.create(TaskAction.REMOVE_FINISH_NOTIFY));
	}

	void updatePendingReports(int reports) {
		if (memberService != null) {
			// memberService is null when clustering is off, and then the count is dropped.
			memberService.setPenddingReports(reports);
		}
	}

	public String runTask(Properties props) throws Exception {
		// Works on a copy, so adding the run ID does not change the caller's Properties.
		props = (Properties) props.clone();
		// Each call makes a new run ID, so one task ID can have many run records in the map.
		String runTaskID = SchdTools.getIdBase();
		props.put("jrs.run_task_id", runTaskID);
		JRTaskRecord taskRecord = new JRTaskRecord(props);
		ServiceLogger.logDebug(6600286, new Object[] {taskRecord.getTaskID(), taskRecord.getRunTaskID()}, 4);
		taskRecord.setStatus(JRTaskRecord.TaskStatus.RUNNING);
		taskRecord.incRunTimes();
		assignMember(taskRecord.getTaskProp().getProperty("jrs.the_name_of_preferred_server"), taskRecord);
		// The run itself starts in afterPut on the assigned member. The method returns the task
		// ID, not the run ID.
		taskMap.put(runTaskID, taskRecord, MapFlags.create(TaskAction.PUT_INIT).forceDests(new int[]{taskRecord.getMember()}));
		return taskRecord.getTaskID();
	}

	public Vector getActiveTasks() {
		if (rpcDispatcher != null) {
			try {
				// If the remote call fails, the error is logged and an empty Vector is returned;
				// the method does not fall back to the local map.
				return (Vector) rpcDispatcher.call(
						new RpcParam(SCHEDULE_RUNING_TASKS, "getActiveTasks"));
			} catch (Exception e) {
				ServiceLogger.logError(e);
			}
			return new Vector();
		}
		Vector vtTasks = new Vector();
		for (JRTaskRecord tr : (Collection<JRTaskRecord>) taskMap.values()) {
			// Only running records count, and PublishCRDTask runs are left out of the list.
			if (tr.isRunning() && !tr.getTaskProperty("jrs.task_class").equals("jet.server.schedule.jrtasks.PublishCRDTask")) {
				vtTasks.add(tr.getActiveTaskRecord());
			}
		}
		return vtTasks;
	}

	public Vector getActiveTasksByUser(String uid) {
		if (rpcDispatcher != null) {
			try {
				return (Vector) rpcDispatcher.call(
						new RpcParam(SCHEDULE_RUNING_TASKS, "getActiveTasksByUser", uid));
			} catch (Exception e) {
				ServiceLogger.logError(e);
			}
			return new Vector();
		}
		Vector vtTasks = new Vector();
		Collection<JRTaskRecord> c = (Collection<JRTaskRecord>) taskMap.values();
		for (JRTaskRecord tr : c) {
			if (tr.isRunning() && tr.getUid().equals(uid) && !tr.getTaskProperty("jrs.task_class").equals("jet.server.schedule.jrtasks.PublishCRDTask")) {
				vtTasks.add(tr.getActiveTaskRecord());
			}
		}
		return vtTasks;
	}

	public boolean stopActiveTask(String taskId) {
		if (rpcDispatcher != null) {
			try {
				return ((Boolean) rpcDispatcher.call(
						new RpcParam(SCHEDULE_RUNING_TASKS, "stopActiveTask", taskId))).booleanValue();
			} catch (Exception e) {
				ServiceLogger.logError(e);
			}
			return false;
		}
		ServiceLogger.logDebug(6600287, taskId, 6);
		// Only the first run that is still in the map is stopped. For example, with runs [r1, r2]
		// where r1 is already gone, r2 is removed and the method returns true.
		List list = (List) runningTasks.get(taskId);
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				String runTaskId = (String) it.next();
				JRTaskRecord task = (JRTaskRecord) taskMap.get(runTaskId);
				if (task != null) {
					// The remove is sent to the record's member, whose afterRemove calls
					// taskManager.stopActiveTask.
					return taskMap.remove(runTaskId, MapFlags.create(TaskAction.REMOVE_STOP).forceDests(new int[]{task.getMember()})) != null;
				}
			}
		}
		return false;
	}

	public boolean stopActiveTaskByUser(String taskId, String uid) {
		if (rpcDispatcher != null) {
			try {
				return ((Boolean) rpcDispatcher.call(
						new RpcParam(SCHEDULE_RUNING_TASKS, "stopActiveTaskByUser", taskId, uid))).booleanValue();
			} catch (Exception e) {
				ServiceLogger.logError(e);
			}
			return false;
		}
		ServiceLogger.logDebug(6600288, new Object[] {uid, taskId}, 6);
		List list = (List) runningTasks.get(taskId);
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				String runTaskId = (String) it.next();
				JRTaskRecord task = (JRTaskRecord) taskMap.get(runTaskId);
				// Runs owned by another uid are skipped, so a user can stop only their own run of
				// the task.
				if (task != null && task.getUid().equals(uid)) {
					return taskMap.remove(runTaskId, MapFlags.create(TaskAction.REMOVE_STOP).forceDests(new int[]{task.getMember()})) != null;
				}
			}
		}
		return false;
	}

	private String rerunTask(JRTaskRecord taskRecord) throws Exception {
		ServiceLogger.logDebug(4600290, new Object[] {taskRecord.getMember(), taskRecord}, 4);
		taskRecord.setStatus(JRTaskRecord.TaskStatus.RUNNING);
		taskRecord.incRunTimes();
		// A re-run ignores any preferred server. It keeps the same run ID, so the put replaces the
		// existing entry, and runTimes goes up by one.
		assignMember(null, taskRecord);
		taskMap.put(taskRecord.getRunTaskID(), taskRecord, MapFlags.create(TaskAction.PUT_RE_RUN).forceDests(new int[]{taskRecord.getMember()}));
		return taskRecord.getTaskID();
	}

	/**
	 * With clustering and load balancing both on, this picks the member whose server name equals
	 * specifiedServer, and otherwise clusterService.getMember(). It throws if neither yields a
	 * member. In every other case the record gets the local member.
	 */
	private void assignMember(String specifiedServer, JRTaskRecord taskRecord) throws ClusterException, TooManyReportsException {
		Member member = null;

		if (clusterEnabled && ServerEnv.isLoadBalance()) {
			if (member == null && specifiedServer != null && specifiedServer.length() > 0) {
			    for (Iterator it = memberService.getMembers().iterator(); it.hasNext(); ) {
			    	JRMember peer = (JRMember) it.next();
			    	if (peer.getServerName().equals(specifiedServer)) {
			    		member = peer;
			    		break;
			    	}
				}
			}
			if (member == null) {
				member = clusterService.getMember();
			}
			// no member available
			if (member == null) {
				throw new TooManyReportsException(600021, new String[] { String.valueOf(ReportEnv.getR()) }, null);
			}

			taskRecord.setMember(member.getID());
			ServiceLogger.logDebug(6600294, new Object[] {member.getID(),
				((JRReportMember)member).getPenddingReports(), taskRecord.getTaskID(), taskRecord.getRunTaskID()}, 4);
		} else {
			taskRecord.setMember(localMember.getID());
		}
	}

	//MapListener methods, override them to fire the specific event, we don't override all methods in MapListenerAdapter.

	public void afterInit(String mapName, int size, int version) {
		// A version of 0 is logged as lost task info, and the index is then rebuilt from whatever
		// the map holds.
		if (version == 0) {
			ServiceLogger.logError("JRScheduleTaskManager:: lost running schedule tasks info.", 3);
		}
		reloadRunningTasks();
	}

	public void afterPut(String mapName, int version, String key, JRTaskRecord value, JRTaskRecord oldValue, MapFlags flags) {
		Object[] userFlags = MapFlags.getUserFlags(flags);
		// A put without user flags is ignored completely, and even the run index is not updated.
		if (userFlags == null || userFlags.length == 0) {
			return;
		}

		addRunningTask(value);

		TaskAction action = (TaskAction) userFlags[0];
		if (action == TaskAction.PUT_INIT || action == TaskAction.PUT_RE_RUN) {
			if (clusterEnabled) {
				//Count the task as pending on its assigned member before it runs.
				JRReportMember member = (JRReportMember) memberService.getMemberById(value.getMember());
				if (member != null) {
					member.setPenddingReports(member.getPenddingReports() + 1);
				}
			}
			// With clustering off, every put runs locally. Otherwise only the member whose ID
			// matches the record runs it.
			if (!clusterEnabled || localMember.getID() == value.getMember()) {
				try {
					ServiceLogger.logDebug(6600291, value, 6);
					taskManager.runTask(null, value.getTaskProp());
				} catch (Exception e) {
					// If the run cannot start, the record is removed with REMOVE_FAILED. Listeners
					// then only drop it from their index.
					taskMap.remove(key, MapFlags.create(TaskAction.REMOVE_FAILED));
					ServiceLogger.logError(e);
				}
			}
		}
	}

	public void afterRemove(String mapName, int size, String key, JRTaskRecord taskToRemove, MapFlags flags) {
		// A null value means no entry was removed for the key; it is logged and the index is left
		// as it is.
		if (taskToRemove == null) {
			ServiceLogger.logDebug(4600292, key, 4);
			return;
		}

		// Unlike afterPut, the index is updated before the flag check, so removes without flags
		// still clear the run.
		removeRunningTask(taskToRemove);

		Object[] userFlags = MapFlags.getUserFlags(flags);
		if (userFlags == null || userFlags.length == 0) {
			return;
		}

		TaskAction action = (TaskAction) userFlags[0];
		if (action == TaskAction.REMOVE_STOP) {
			if (!clusterEnabled || localMember.getID() == taskToRemove.getMember()) {
				ServiceLogger.logDebug(6600293, taskToRemove, 6);
				taskManager.stopActiveTask(taskToRemove.getTaskID());
			}
		}
	}

	/**
	 * @param key corresponds the {@link JRTaskRecord#getRunTaskID()}.
	 */
	public void afterRemove(String mapName, int size, Object key, Object value, MapFlags flags) {
		// Bridges the untyped adapter callback to the typed overload. The key must be a String and
		// the value a JRTaskRecord.
		afterRemove(mapName, size, (String) key, (JRTaskRecord) value, flags);
	}

	/**
	 * @param key corresponds the {@link JRTaskRecord#getRunTaskID()}.
	 */
	public void afterPut(String mapName, int size, Object key, Object value, Object oldValue, MapFlags flags) {
		// Passes the adapter's size argument into the typed overload's version parameter.
		afterPut(mapName, size, (String) key, (JRTaskRecord) value, (JRTaskRecord) oldValue, flags);
	}

	class TaskMemberListener extends MemberListenerAdapter {
		public void viewAccepted(JRView newView) {
			// Runs on every view change before the coordinator check, since the default share
			// memory node may have changed.
			initRpcDispatcher();
			//only the coordinator do this processing, others return quickly.
			if (!memberService.isCoordinator()) {
				return;
			}

			//Re-run the tasks whose member is no longer in the view.
			for (JRTaskRecord tr : (Collection<JRTaskRecord>) taskMap.values()) {
				// For example, if a record is assigned to member 3 and the new view has no member
				// 3, rerunTask assigns a new member. A failure is logged for that task and the
				// loop moves on.
				if (newView.getMemberById(tr.getMember()) == null) {
					try {
						rerunTask(tr);
					} catch (Exception e) {
						ServiceLogger.logError(e);
					}
				}
			}
		}
	}
}
