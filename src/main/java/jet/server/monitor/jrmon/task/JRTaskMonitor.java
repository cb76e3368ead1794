package jet.server.monitor.jrmon.task;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jet.server.intf.jrs.RemoteMonitorService;
import jet.server.log.ServiceLogger;
import jet.server.monitor.api.MonitorService;
import jet.server.monitor.api.task.TaskInfo;
import jet.server.monitor.api.task.TaskMonitor;
import jet.server.monitor.api.task.TaskStatistic;
import jet.server.monitor.jrmon.JRMonitorService;
import jet.server.monitor.jrmon.MonitorEnv;

/**
 * Tracks report tasks in waiting, running, finished and failed tables keyed by task ID. addTask
 * moves them between tables from Properties events. Per-report statistics are kept keyed by report
 * name.
 */
public class JRTaskMonitor implements TaskMonitor {
	/**
	 * TASK_ID property key
	 */
    private static final String TASK_ID = "taskID";
	
    /**
     * RPT_NAME property key
     */
    private static final String RPT_NAME = "rptName";
    
    /**
     * TASK_TYPE property key
     */
    private static final String TASK_TYPE = "taskType";

    /**
     * TASK_STATUS property key
     */
    private static final String TASK_STATUS = "taskStatus";

    /**
     * SERVER_NAME property key
     */
    private static final String SERVER_NAME = "serverName";

    /**
     * RUN_HOST property key
     */
    private static final String RUN_HOST = "runHost";  
    
    /**
     * RUN_PORT property key
     */
    private static final String RUN_PORT = "runPort";  
    
    /**
     * SUBMIT_TIME property key
     */
    private static final String SUBMIT_TIME = "submitTime";
    
    /**
     * START_TIME property key
     */
    private static final String START_TIME = "startTime";
    
    /**
     * FINISH_TIME property key
     */
    private static final String FINISH_TIME = "finishTime"; 
    
    /**
     * RPT_PAGES property key
     */
    private static final String RPT_PAGES = "rptPages";    
    
    /**
     * RPT_SOURCE property key
     */
    private static final String RPT_SOURCE = "rptSource";    
    
    /**
     * RST_FILE_NAME property key
     */
    private static final String RST_FILE_NAME = "rstFileName";        
    
    /**
     * USER_NAME property key
     */
    private static final String USER_NAME = "userName";    
    
    /**
     * REASON property key
     */
    private static final String REASON = "reason";    
    
    /**
     * ENGINE_INFO property key
     */
    private static final String ENGINE_INFO = "engineInfo";

    /**
     * FAILED_INFO property key
     */
    public static final String FAILED_INFO = "failedInfo";

    /**
     * First submit time of task
     */
    public static final String FIRST_SUBMIT_TIME = "firstSubmitTime";

    /**
     * How many times the task has run
     */
    public static final String RUN_TIMES_NUMBER = "runTimesNumber";

    //The monitor service
    private MonitorService monitorService = null;

    //Default interval
    private int interval = 2000;

    //Default duration
    private int duration = 3*60*1000;
	/**
	 * update replaces this with the MonitorEnv setting on every call.
	 */
	private int maxNumberSaveReport = 50;

    private boolean started = false;

    private Hashtable userSubmitCounts = new Hashtable();
	
	//Tasks that are ready to run
    private Hashtable waitingTasks = null;

    //Tasks that are running
    private Hashtable runningTasks = null;

    //Tasks that have been done
    private Hashtable finishedTasks = null;

    //Tasks that have been failed to run
    private Hashtable failedTasks = null; 
    
    //Store unique ID number for each task ID
    private Hashtable uidCounters = null;

    //The flag that it is needed to track task submitting, processing and waiting time
    private boolean trackTiming = true;

    //The total processing time of the tasks
    private int totalProcessTime = 0;

    //The total waiting time of the tasks
    private int totalWaitTime = 0;

    //The count of tasks whose submitting and processing time are traced
    private int timedTaskCount = 0;

	//The monitor thread
    private TaskMonitorThread monitorThread = null;

    //Difference between local time and the remote server time
    private long serverTimeOffset = 0;

    //The set of task statistics
    private Hashtable taskStatistics = null;

	/**
	 * The task tables stay null until init runs, and init needs monitorService to be set.
	 */
	public JRTaskMonitor(){
	}

    public JRTaskMonitor(MonitorService monitorService) {
        this(monitorService, monitorService.getDefaultInterval());
    }

	/**
	 * init runs here, so this constructor contacts the remote service to load statistics.
	 */
	public JRTaskMonitor(MonitorService monitorService,int interval){
		this.monitorService = monitorService;
		this.interval = interval;
		init();
	}

    /**
     * Initialize
     */
    public void init() {
        // init swaps in fresh tables and zeroes the timing totals. serverTimeOffset is left as is;
        // start sets it.
        waitingTasks = new Hashtable();
        runningTasks = new Hashtable();
        finishedTasks = new Hashtable();
        failedTasks = new Hashtable();
        userSubmitCounts = new Hashtable();
        uidCounters = new Hashtable();
        trackTiming = true;
        totalProcessTime = 0;
        totalWaitTime = 0;
        timedTaskCount = 0;

        loadTaskStatistics();
    }

    /**
     * Requires monitorService to be a JRMonitorService. Each Properties entry gives one statistic
     * keyed by report name, and a later entry for the same name replaces an earlier one. On a
     * RemoteException, the statistics loaded so far are kept.
     */
    private void loadTaskStatistics() {
        taskStatistics = new Hashtable();
        RemoteMonitorService remoteMonitor = ((JRMonitorService)
                monitorService).getRemoteMonitorService();
        try {
            Vector statistics = remoteMonitor.getAllTaskStatistics();
            for (int i = 0; i < statistics.size(); i++) {
                Properties p = (Properties) statistics.get(i);
                JRTaskStatistic aTaskStatistic = new JRTaskStatistic(
                        p.getProperty(RPT_NAME),
                        Long.parseLong(p.getProperty(FIRST_SUBMIT_TIME)),
                        Integer.parseInt(p.getProperty(RUN_TIMES_NUMBER)));

                aTaskStatistic.setLastCatalogName(p.getProperty(RPT_SOURCE));
                aTaskStatistic.setLastSubmittedTime(Long.parseLong(p.getProperty(SUBMIT_TIME)));
                aTaskStatistic.setLastTaskID(p.getProperty(TASK_ID));
                aTaskStatistic.setLastUser(p.getProperty(USER_NAME));
                aTaskStatistic.setLastPageeNumber(Integer.parseInt(
                        p.getProperty(RPT_PAGES)));
                taskStatistics.put(aTaskStatistic.getReportName(), aTaskStatistic);
            }
        }
        catch (RemoteException ex) {
            ServiceLogger.logError(ex);
        }
    }

	/**
	 * Return all the running tasks.
	 *@return all the running tasks; empty if none.
	 */
    public Vector getAllRunningTasks() {
        Vector v = new Vector();
        // Locking the table holds off puts and removes for the whole copy, since Hashtable
        // synchronizes its own methods on the table. The returned Vector is a separate snapshot.
        synchronized (runningTasks) {
            Enumeration enumeration = runningTasks.elements();
            while (enumeration.hasMoreElements()) {
                v.addElement(enumeration.nextElement());
            }
        }
        return v;
    }

	/**
	 * Return a user's running tasks
	 *@param userName, a user's name
	 *@return the user's running tasks; empty if none.
	 */
    public Vector getRunningTasksByUser(String userName) {
        Vector v = new Vector();
        TaskInfo taskInfo = null;
        synchronized (runningTasks) {
            Enumeration enumeration = runningTasks.elements();
            while (enumeration.hasMoreElements()) {
                taskInfo = (TaskInfo) enumeration.nextElement();
                // User names match case-insensitively.
                if (taskInfo.getUserName().equalsIgnoreCase(userName)) {
                    v.addElement(taskInfo);
                }
            }
        }
        return v;
    }

	/**
	 * Return all the tasks that is waiting to be run
	 *@return the tasks that is waiting to be run; empty if none
	 */
    public Vector getAllWaitingTasks() {
        Vector v = new Vector();
        synchronized (waitingTasks) {
            Enumeration enumeration = waitingTasks.elements();
            while (enumeration.hasMoreElements()) {
                v.addElement(enumeration.nextElement());
            }
        }
        return v;
    }

	/**
	 * Return certain user's tasks that are waiting to be run
	 *@param userName, a user's name
	 *@return a user's tasks that are waiting to be run; empty if none
	 */
    public Vector getWaitingTasksByUser(String userName) {
        Vector v = new Vector();
        TaskInfo taskInfo = null;
        synchronized (waitingTasks) {
            Enumeration enumeration = waitingTasks.elements();
            while (enumeration.hasMoreElements()) {
                taskInfo = (TaskInfo) enumeration.nextElement();
                if (taskInfo.getUserName().equalsIgnoreCase(userName)) {
                    v.addElement(taskInfo);
                }
            }
        }
        return v;
    }

	/**
	 * Return all the finished tasks
     * @return all the finished tasks
	 */
    public Vector getAllFinishedTasks() {
        Vector v = new Vector();

        synchronized (finishedTasks) {
            Enumeration enumeration = finishedTasks.elements();
            while (enumeration.hasMoreElements()) {
                v.addElement(enumeration.nextElement());
            }
        }
        return v;
    }

	/**
	 * Return certain user's all the finished tasks
	 * @param userName
     * @return certain user's all the finished tasks
	 */
    public Vector getFinishedTasksByUser(String userName) {
        Vector v = new Vector();
        TaskInfo ti = null;

        synchronized (finishedTasks) {
            Enumeration enumeration = finishedTasks.elements();
            while (enumeration.hasMoreElements()) {
                ti = (TaskInfo) enumeration.nextElement();
                if (ti.getUserName().equalsIgnoreCase(userName)) {
                    v.addElement(ti);
                }
            }
        }
        return v;
    }

    /**
     * Get the tasks that finished within the last duration minutes.
     * @param duration The time span in minutes.
     * @return
     */
    public Vector getAllFinishedTasks(int duration) {
        // duration is in minutes. Example: 5 keeps tasks whose finish time is less than 300,000 ms
        // before now; the comparison is strict.
        Vector v = new Vector();
        TaskInfo ti = null;

        synchronized (finishedTasks) {
            Enumeration enumeration = finishedTasks.elements();
            while (enumeration.hasMoreElements()) {
                ti = (TaskInfo) enumeration.nextElement();
                //Only return the task info that finished within the last
                //duration minutes.
                if (System.currentTimeMillis() - ti.getFinishedTime() <
                    duration * 60 * 1000) {
                    v.addElement(ti);
                }
            }
        }
        return v;
    }




    /**
     * Get the tasks of one user that finished within the last duration
     * minutes.
     * @param userName
     * @param duration
     * @return
     */
    public Vector getFinishedTasksByUser(String userName, int duration) {
        // Combines the user filter with the same minutes window as getAllFinishedTasks(int).
        Vector v = new Vector();
        TaskInfo ti = null;

        synchronized (finishedTasks) {
            Enumeration enumeration = finishedTasks.elements();
            while (enumeration.hasMoreElements()) {
                ti = (TaskInfo) enumeration.nextElement();
                //Only return the task info that finished within the last
                //duration minutes.
                if ( (ti.getUserName().equalsIgnoreCase(userName)) &&
                    (System.currentTimeMillis() - ti.getFinishedTime() <
                     duration * 60 * 1000)) {
                    v.addElement(ti);
                }
            }
        }
        return v;
    }




	/**
	 * Return all the tasks that are failed to run.
     * @return all the tasks that are failed to run.
	 */
	public Vector getAllFailedTasks(){
		Vector v = new Vector();
        synchronized (failedTasks) {
            Enumeration enumeration = failedTasks.elements();
            while (enumeration.hasMoreElements()) {
                v.addElement(enumeration.nextElement());
            }
        }
        return v;
    }

    /**
     * Return certain user's tasks that are failed to run.
     * @param userName
     * @return
     */
    public Vector getFailedTasksByUser(String userName) {
        Vector v = new Vector();
        TaskInfo ti = null;
        synchronized (failedTasks) {
            Enumeration enumeration = failedTasks.elements();
            while (enumeration.hasMoreElements()) {
                ti = (TaskInfo) enumeration.nextElement();
                if (ti.getUserName().equalsIgnoreCase(userName)) {
                    v.addElement(ti);
                }
            }
        }
        return v;
    }

	/**
	 * Add a task into waiting task container
     * @param taskInfo
	 */
	public void addWaitingTask(TaskInfo taskInfo){
        waitingTasks.put(taskInfo.getTaskID(), taskInfo);

        JRTaskStatistic statistics = null;
        // Only the get-or-create step is under the lock, so concurrent first submissions of a
        // report share one statistic. The updates below run outside the lock.
        synchronized (taskStatistics) {
            //Create and add task statistics to the container
            statistics = (JRTaskStatistic)
                         taskStatistics.get(taskInfo.getReportName());
            if (statistics==null){
                // The first submit time is recorded only when the statistic is created, with a run
                // count of 0.
                statistics = new JRTaskStatistic(taskInfo.getReportName(),
                                                 taskInfo.getSubmittedTime(),
                                                 0);
                taskStatistics.put(statistics.getReportName(), statistics);
            }
        }
        statistics.setLastUser(taskInfo.getUserName());
        statistics.setLastSubmittedTime(taskInfo.getSubmittedTime());
        statistics.setLastCatalogName(taskInfo.getReportSource());
        statistics.setLastTaskID(taskInfo.getTaskID());
        // runOnce is called for every submission, including repeats of a known report.
        statistics.runOnce();
    }

	/**
	 * Add a task into running task container
     * @param taskInfo
	 */
	public void addRunningTask(TaskInfo taskInfo){
        waitingTasks.remove(taskInfo.getTaskID());
        runningTasks.put(taskInfo.getTaskID(), taskInfo);
    }

	/**
	 * Add a task into finished task task container
     * @param taskInfo
	 */
	public void addFinishedTask(TaskInfo taskInfo) {
        runningTasks.remove(taskInfo.getTaskID());
        finishedTasks.put(taskInfo.getTaskID(), taskInfo);

        if (trackTiming) {
            // The totals accumulate per finished task. Example: submitted 1,000, started 1,500 and
            // finished 4,000 adds 2,500 to processing and 500 to waiting.
            totalProcessTime += (taskInfo.getFinishedTime() -
                                 taskInfo.getStartedTime());
            totalWaitTime += (taskInfo.getStartedTime() -
                              taskInfo.getSubmittedTime());
            ++timedTaskCount;
        }

        //Calculate how may reports a user submit
        String userName = taskInfo.getUserName();
        int submitCount = 0;
        // Submissions per user are counted when a task finishes. The key is the exact user name,
        // unlike the case-insensitive lookups above.
        if (userSubmitCounts.get(userName) != null) {
            submitCount = ((Integer)userSubmitCounts.get(userName)).intValue();
        }
        userSubmitCounts.put(userName, new Integer(++submitCount));

        //Add some statistic information into task statistics
        JRTaskStatistic statistics = (JRTaskStatistic)taskStatistics.get(
                                taskInfo.getReportName());
        // The report's statistic must already exist; addWaitingTask or loadTaskStatistics creates
        // it.
        statistics.setLastPageeNumber(taskInfo.getReportPages());
    }

	/**
	 * Add a task into failed task task container
     * @param taskInfo
	 */
	public void addFailedTask(TaskInfo taskInfo){
        waitingTasks.remove(taskInfo.getTaskID());
        runningTasks.remove(taskInfo.getTaskID());
        finishedTasks.remove(taskInfo.getTaskID());
        failedTasks.put(taskInfo.getTaskID(), taskInfo);
        JRTaskStatistic statistics = (JRTaskStatistic)taskStatistics.get(
                taskInfo.getReportName());
        // Same precondition as in addFinishedTask: the report's statistic must already exist.
        statistics.setLastPageeNumber(taskInfo.getReportPages());
    }

    private int countPrefixMatches(Hashtable tasks, String prefix) {
        int count = 0;
        // Matches are counted only when the exact ID is a key. Then every key starting with it is
        // counted, including its "_uid_" copies and any other ID that merely shares the prefix.
        // Example: keys "A" and "A_uid_1" give 2 for prefix "A", while "A_uid_1" alone gives 0.
        if (tasks.containsKey(prefix)) {
            Enumeration enumeration = tasks.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                if (key.startsWith(prefix)) {
                    ++count;
                }
            }
        }
        return count;
    }

    private String makeUniqueTaskId(String taskID) {
        //Check if the task ID is already active
        int countWaitingTasks = countPrefixMatches(waitingTasks, taskID);
        int countRunningTasks = countPrefixMatches(runningTasks, taskID);
        int countFinishedTasks = countPrefixMatches(finishedTasks, taskID);
        int count = 0;
        // count becomes the largest of the three per-table counts.
        if (countWaitingTasks >= countRunningTasks) {
            count = countWaitingTasks;
        }
        else {
            count = countRunningTasks;
        }
        if (count < countFinishedTasks) {
            count = countFinishedTasks;
        }

        String uniqueID = null;

        if (count == 0) {
            //Task ID is not active
            uniqueID = taskID;
            // No copy of the ID is active, so its suffix sequence starts again at the next
            // collision.
            if (uidCounters.get(taskID) != null) {
                uidCounters.remove(taskID);
            }
        }
        else {
            //Task ID is active, so create a new ID.
            if (uidCounters.get(taskID) != null) {
                // With a counter present, the suffix is the counter plus one; otherwise it is the
                // prefix count. Example: "A" waiting alone gives "A_uid_1" and counter 1, and
                // another "A" while both still wait gives "A_uid_2".
                count = ( (Integer) uidCounters.get(taskID)).intValue();
                ++count;
            }
            uniqueID = taskID + "_uid_" + count;
            uidCounters.put(taskID, new Integer(count));
        }

        return uniqueID;
    }

    private TaskInfo findTaskByUid(Hashtable tasks, String taskID) {
        TaskInfo ti = null;

        // Suffixes 1 up to the counter are tried in order, so the lowest-numbered copy still in
        // tasks is returned. The result is null when the ID never got a counter.
        if (uidCounters.containsKey(taskID)) {
            int uidCount = ( (Integer) uidCounters.get(taskID)).intValue();
            //Find the first task with a unique id, if any
            for (int i = 1; i <= uidCount; ++i) {
                ti = (TaskInfo) tasks.get(taskID + "_uid_" + i);
                if (ti != null) {
                    break;
                }
            }
        }

        return ti;
    }

	/**
	 * Add a task into the corresponding container.
	 *@param taskStatus, the status of the task.
	 *@param info, properties to create a task object.
	 */
    public void addTask(int taskStatus, Properties info) {
        TaskInfo ti = null;
        String newTaskID = null;

        switch (taskStatus) {
            case 0:
                ti = (TaskInfo) waitingTasks.get(info.getProperty(TASK_ID));
                int status = Integer.parseInt(info.getProperty(TASK_STATUS));
                //An unknown task with status 3 is ignored
                if (ti == null && status == 3) {
                    break;
                }
                //If there is not already a waiting corresponding task, make one.
                if (ti == null || status == 1 ||
                    status == 2) {
                    // A new object is built when none is waiting or the status is 1 or 2. For IDs
                    // not made unique, it replaces the waiting entry under the same key. The
                    // unique ID and the shifted submit time are set before addWaitingTask, because
                    // that method keys the table by getTaskID and copies the submit time into the
                    // report statistic.
                    ti = new JRTaskInfo(
                         info.getProperty(TASK_ID),
                         info.getProperty(RPT_NAME),
                         Integer.parseInt(info.getProperty(TASK_TYPE)),
                         info.getProperty(SERVER_NAME),
                         Long.parseLong(info.getProperty(SUBMIT_TIME)),
                         info.getProperty(RPT_SOURCE),
                         info.getProperty(USER_NAME));
                    //Task type 2 gets a unique task ID
                    if (Integer.parseInt(info.getProperty(TASK_TYPE)) ==
                        2) {
                        // Only task type 2 gets a "_uid_" ID when the plain ID is already active.
                        newTaskID = makeUniqueTaskId(info.getProperty(TASK_ID));
                        ((JRTaskInfo)ti).setTaskID(newTaskID);
                    }
                    // The server submit time is moved onto the local clock; see start.
                    long submitTime = Long.parseLong(
                                             info.getProperty(SUBMIT_TIME)) +
                                             serverTimeOffset;
                    ((JRTaskInfo)ti).setSubmittedTime(submitTime);
                    addWaitingTask(ti);
                }
                ((JRTaskInfo)ti).setTaskStatus(status);
                break;
            case 1:
                String taskID = info.getProperty(TASK_ID);
                status = Integer.parseInt(info.getProperty(TASK_STATUS));
                // Statuses 5 and 4 move a task from waiting to running. Any other status only
                // updates a task already running. Events for an ID found in neither form are
                // dropped.
                if (status == 5 ||
                    status == 4) {
                    //Move the waiting task to the running tasks
                    ti = (TaskInfo) waitingTasks.get(taskID);
                    if (ti == null) {
                        ti = findTaskByUid(waitingTasks, taskID);
                    }
                    if (ti != null) {
                        ((JRTaskInfo) ti).setRunHost(info.getProperty(RUN_HOST));
                        // A missing or non-numeric RUN_PORT is stored as -1; Integer.parseInt
                        // throws NumberFormatException for null as well.
                        try {
                            ((JRTaskInfo) ti).setRunPort(Integer.
                                    parseInt(info.getProperty(RUN_PORT)));
                        }
                        catch (NumberFormatException ex) {
                            ((JRTaskInfo) ti).setRunPort(-1);
                        }
                        long startTime = Long.parseLong(
                                info.getProperty(START_TIME)) + serverTimeOffset;
                        ((JRTaskInfo) ti).setStartedTime(startTime);
                        ((JRTaskInfo) ti).setTaskStatus(status);
                        addRunningTask(ti);
                    }
                }
                else {
                    //Only update the status of the running task
                    ti = (TaskInfo) runningTasks.get(taskID);
                    if (ti == null) {
                        ti = findTaskByUid(runningTasks, taskID);
                    }
                    if (ti != null) {
                        ((JRTaskInfo) ti).setTaskStatus(status);
                    }
                }
                break;
            case 2:
                taskID = info.getProperty(TASK_ID);
                ti = (TaskInfo) runningTasks.get(taskID);
                if (ti == null) {
                    ti = findTaskByUid(runningTasks, taskID);
                }
                if (ti != null) {
                    ((JRTaskInfo) ti).setRunHost(info.getProperty(RUN_HOST));
                    try {
                        ((JRTaskInfo) ti).setRunPort(Integer.
                                parseInt(info.getProperty(RUN_PORT)));
                    }
                    catch (NumberFormatException ex) {
                        ((JRTaskInfo) ti).setRunPort(-1);
                    }
                    long endTime = Long.parseLong(info.getProperty(FINISH_TIME))
                                     + serverTimeOffset;
                    ((JRTaskInfo) ti).setFinishedTime(endTime);
                    // status is reused here for the page count. A missing, non-numeric or negative
                    // RPT_PAGES is logged and stored as 0.
                    status = 0;
                    try {
                        status = Integer.parseInt(info.getProperty(RPT_PAGES));
                    }
                    catch (NumberFormatException ex) {
                        status = -1;
                    }
                    if (status < 0) {
                       ServiceLogger.logEvent(
                           6660023,
                           String.valueOf(status),
                           6);
                        status = 0;
                    }
                    ((JRTaskInfo) ti).setReportPages(status);
                    ((JRTaskInfo) ti).setResultFileName(
                            info.getProperty(RST_FILE_NAME));
                    ((JRTaskInfo) ti).setReason(info.getProperty(REASON));
                    ((JRTaskInfo) ti).setEngineInfo(info.getProperty(
                                                             ENGINE_INFO));
                    ((JRTaskInfo) ti).setTaskStatus(Integer.parseInt(info.
                                             getProperty(TASK_STATUS)));
                    // This runs after the start time, finish time and pages are set, because
                    // addFinishedTask reads them for timing and the report statistic.
                    addFinishedTask(ti);
                }
                break;
            case 3:
                taskID = info.getProperty(TASK_ID);
                // Exact IDs are tried in finished, running, waiting order before any "_uid_" copy,
                // which is tried in waiting, running, finished order.
                ti = (TaskInfo) finishedTasks.get(taskID);
                if (ti == null) {
                    ti = (TaskInfo) runningTasks.get(taskID);
                    if (ti == null) {
                        ti = (TaskInfo) waitingTasks.get(taskID);
                        if (ti == null) {
                            ti = findTaskByUid(waitingTasks, taskID);
                            if (ti == null) {
                                ti = findTaskByUid(runningTasks, taskID);
                                if (ti == null) {
                                    ti = findTaskByUid(finishedTasks, taskID);
                                }
                            }
                        }
                    }
                }
                if (ti != null) {
                    ((JRTaskInfo) ti).setFailedInfo(info.getProperty(FAILED_INFO));
                    ((JRTaskInfo) ti).setTaskStatus(Integer.parseInt(info.getProperty(TASK_STATUS)));
                    ((JRTaskInfo) ti).setFailedToRun();
                    // addFailedTask removes the task from all three other tables.
                    addFailedTask(ti);
                }
                break;
            default:
                ServiceLogger.logEvent(
                    6660024,
                    String.valueOf(taskStatus), 6);
                break;
        }

    }

    /**
     * Get a task according to its id
     * @param id
     * @return The task
     */
    public TaskInfo getTask(String id) {
        TaskInfo ti = null;
        // Exact keys are looked up in waiting, running, finished order. Failed tasks are not
        // searched, and "_uid_" copies are not resolved.
        if ( (ti = (TaskInfo) waitingTasks.get(id)) != null) {
            //Return the waiting task
        }
        else if ( (ti = (TaskInfo) runningTasks.get(id)) != null) {
            //Return the running task
        }
        else {
            ti = (TaskInfo) finishedTasks.get(id);
        }
        return ti;
    }


    /**
     * Stop a task
     * @param taskInfo
     */
    public void stopTask(TaskInfo taskInfo) {
        if (taskInfo != null) {
            // Local removal happens before the remote call, so the entry is gone even if that call
            // fails. Only the first table holding the ID is cleared, and failed tasks are not
            // touched. The remote type code is 1 for Task_Type[1] and 2 otherwise. Exceptions are
            // logged, not rethrown, and the report server's service is looked up again.
            String taskID = taskInfo.getTaskID();
            //Get the task according to its id
            if (waitingTasks.containsKey(taskID)) {
                //Remove the task from waiting task list
                waitingTasks.remove(taskID);
            }
            else if (runningTasks.containsKey(taskID)) {
                //Remove the task from running task list
                runningTasks.remove(taskID);
            }
            else if (finishedTasks.containsKey(taskID)) {
                //Remove the task from finished task list
                finishedTasks.remove(taskID);
            }

            // Copies made unique carry a "_uid_" suffix, and the remote call gets the base ID.
            // Example: "A_uid_2" is sent as "A".
            int pos = taskID.indexOf("_uid_");
            if (pos != -1) {
                taskID = taskID.substring(0, pos);
            }

            //Tell the remote monitor service to remove the task
            try {
                ((JRMonitorService)monitorService).getRemoteMonitorService().stopTask(
                        taskID, taskInfo.getTaskType().equals(
                                JRTaskInfo.Task_Type[1]) ?
                        1 : 2);
            } catch (Exception ex) {
                ServiceLogger.logError(ex);
                MonitorEnv.findAdminServerAgain();
            }
        }
        else {
            //Task info is null
            ServiceLogger.logEvent(
                6660025,
                6);
        }
    }

    /**
     * Kill a task
     * @param taskInfo
     */
    public void killTask(TaskInfo taskInfo) {
        if (taskInfo != null) {
            // As in stopTask, local removal comes first and a remote failure is logged and looks
            // the service up again.
            String taskID = taskInfo.getTaskID();

            //Get the task according to its id
            if (waitingTasks.containsKey(taskID)) {
                //Remove the task from waiting task list
                waitingTasks.remove(taskID);
            } else if (runningTasks.containsKey(taskID)) {
                //Remove the task from running task list
                runningTasks.remove(taskID);
            } else if (finishedTasks.containsKey(taskID)) {
                //Remove the task from finished task list
                finishedTasks.remove(taskID);
            }

            // Same base-ID stripping as in stopTask, for example "A_uid_2" becomes "A".
            int pos = taskID.indexOf("_uid_");
            if (pos != -1) {
                taskID = taskID.substring(0, pos);
            }

            ServiceLogger.logDebug(
                4660223,
                taskID, 4);

            //Tell the remote monitor service to remove the task
            try {
                ((JRMonitorService)monitorService).getRemoteMonitorService().killTask(
                        taskID, taskInfo.getTaskType().equals(
                        JRTaskInfo.Task_Type[1]) ?
                        1 :
                        2);
            } catch (Exception ex) {
                ServiceLogger.logError(ex);
                MonitorEnv.findAdminServerAgain();
            }
        } else {
            //Task info is null
            ServiceLogger.logEvent(
                6660025,
                6);
        }
    }

	/**
	 *@return the number of the reports that are waiting to be run. 
	 */
	public int getWaitingRptNums(){
        return waitingTasks.size();
    }

	/**
	 *@return the number of the reports that are running. 
	 */
	public int getRunningRptNums(){
        return runningTasks.size();
    }

	/**
	 *@return the number of the finished reports. 
	 */
	public int getFinishedRptNums(){
        return getAllFinishedTasks().size();
    }

	/**
	 *@return the number of total pages of the finished reports. 
	 */
	public int getFinishedRptPages(){
        int pages = 0;
        TaskInfo taskInfo = null;
        // getAllFinishedTasks takes this same lock again, which Java monitors allow for the owning
        // thread.
        synchronized (finishedTasks) {
            Vector tasks = getAllFinishedTasks();
            int tasksSize = tasks.size();
            for (int i = 0; i < tasksSize; i++) {
                taskInfo = (TaskInfo) tasks.elementAt(i);
                pages += ( (JRTaskInfo) taskInfo).getTotalPages();
            }
        }
        return pages;
    }

    /**
     * Get the number of tasks that finished within the last duration minutes.
     * @param duration The time span in minutes.
     * @return
     */
    public int getFinishedRptNums(int duration) {
        // Uses the same minutes window as getAllFinishedTasks(int).
        int rptNums = 0;
        TaskInfo taskInfo = null;

        synchronized (finishedTasks) {
            Enumeration enumeration = finishedTasks.elements();
            while (enumeration.hasMoreElements()) {
                taskInfo = (TaskInfo) enumeration.nextElement();
                //Only count the tasks that finished within the last
                //duration minutes.
                if (System.currentTimeMillis() - taskInfo.getFinishedTime() <
                    duration * 60 * 1000) {
                    ++rptNums;
                }
            }
        }

        return rptNums;
    }

	/**
	 *@return the number of total pages of the reports finished within the last duration minutes.
	 */
    public int getFinishedRptPages(int duration) {
        int pages = 0;
        TaskInfo taskInfo = null;
        synchronized (finishedTasks) {
            Enumeration enumeration = finishedTasks.elements();
            while (enumeration.hasMoreElements()) {
                taskInfo = (TaskInfo) enumeration.nextElement();
                //Only count the tasks that finished within the last
                //duration minutes.
                if (System.currentTimeMillis() - taskInfo.getFinishedTime() <
                    duration * 60 * 1000) {
                    pages += ( (JRTaskInfo) taskInfo).getTotalPages();
                }
            }
        }
        return pages;
    }

    /**
     * Get the average processing time of all finished tasks
     * @return
     */
    public int getAvgProcessTimeByRpt() {
        // The average is integer division, and 0 when nothing was timed. Example: 7,000 ms over 2
        // tasks gives 3,500.
        return timedTaskCount != 0 ? totalProcessTime / timedTaskCount : 0;
    }

    /**
     * Get the average waiting time of all finished tasks
     * @return
     */
    public int getAvgWaitTimeByRpt() {
        return timedTaskCount != 0 ? totalWaitTime / timedTaskCount : 0;
    }

    /**
     * Get the average number of submitting of a user
     * @return
     */
    public int getAvgSubmitRptNumsByUser() {

        int nums = 0;
        int count = 0;

        synchronized (userSubmitCounts) {
            Enumeration enumeration = userSubmitCounts.keys();
            while (enumeration.hasMoreElements()) {
                String userName = (String) enumeration.nextElement();
                nums += ( (Integer) userSubmitCounts.get(userName)).intValue();
                ++count;
            }
        }

        // Integer average over users with a count. Example: counts 2, 3 and 5 give 10 / 3 = 3.
        return count != 0 ? nums / count : 0;
    }

    /**
     * Get the number of reports that have been submitted by a user
     * @param userName
     * @return
     */
    public int getRptNumsSubmittedByUser(String userName) {
        // Only users with at least one finished task have an entry here; others count 0.
        Integer nums = (Integer) userSubmitCounts.get(userName);
        return nums != null ? nums.intValue() : 0;
    }

	/**
	 * Set the interval this service.
	 */
	public void setInterval(int interval){
		this.interval = interval;
	}

	/**
	 * Get the interval this service.
	 */
	public int getInterval(){
		return interval;
	}

	/**
	 * Set the duration this service.
	 */
	public void setDuration(int duration){
		this.duration = duration;
	}

	/**
	 * Get the duration this service.
	 */
	public int getDuration(){
		return duration;
	}

	/**
	 * starts the task monitor
	 */
	public void start(){
        //Get the server current time
        int tryTimes = 0;
        serverTimeOffset = 0;
        // There are at most five attempts. A reply of 0 counts as a failure, the same as a
        // RemoteException.
        while (serverTimeOffset == 0 && tryTimes++ < 5) {
            try {
                serverTimeOffset = ((JRMonitorService) monitorService).
                    getRemoteMonitorService().getServerCurrentTime();
            }
            catch (RemoteException ex) {
                serverTimeOffset = 0;
            }
        }
        // Zero here means no server time was read, so remote timestamps are stored without a
        // shift.
        if (serverTimeOffset == 0) {
          serverTimeOffset = 0;
        }
        else {
          // serverTimeOffset becomes local clock minus server clock, so adding it to a server
          // timestamp gives local time. Example: the server reports 1,000,000 while the local
          // clock reads 1,004,000, so the offset is 4,000, and a server submit time of 990,000 is
          // stored as 994,000.
          serverTimeOffset = System.currentTimeMillis() - serverTimeOffset;
        }

        monitorThread = new TaskMonitorThread(this);
        monitorThread.start();
        started = true;
	}
	
	/**
	 * restarts the task monitor
	 */
	public void restart(){
		// Stops the thread, rebuilds the tables and statistics in init, then re-reads the server
		// offset. start must have run first so monitorThread is set.
		monitorThread.stopRun();
		init();
		start();
	}

	/**
	 * Stops the task monitor
	 */
	public void stop(){
        // start must have run first so monitorThread is set.
        monitorThread.stopRun();
        started = false;
    }

    /**
     * Indicates it is started.
     */
    public boolean isStarted() {
        return started;
    }

	/**
	 * Dispose the finished tasks according to the saving limits.
	 */
    public void update() {
        //Get duration time from server according to user's operation
        duration = MonitorEnv.getMaxTimeSaveReport() * 60 * 1000;
		// The saved-report time setting is in minutes: 30 becomes 1,800,000 ms. This overwrites
		// any value from setDuration. When both limits are zero, every finished task is kept.
		maxNumberSaveReport = MonitorEnv.getMaxNumberSaveReport();
		
        if(duration==0 && maxNumberSaveReport==0) return;

        //Remove some finished task according to duration
		if (duration>0){
            synchronized (finishedTasks) {
                Enumeration enumeration = finishedTasks.keys();
                while (enumeration.hasMoreElements()) {
                    String id = (String) enumeration.nextElement();
                    TaskInfo ti = (TaskInfo) finishedTasks.get(id);
                    // Entries older than duration are dropped. Removing while walking a Hashtable
                    // key Enumeration does not throw, because such enumerations are not fail-fast.
                    if (System.currentTimeMillis() - ti.getFinishedTime() >
                        duration) {
                        finishedTasks.remove(id);
                    }
                }
            }
        }
		//Remove some finished tasks according to maxNumberSaveReport
		if (maxNumberSaveReport>0){
            // Age pruning runs first. Then the oldest entries by finish time are dropped until at
            // most maxNumberSaveReport remain, rescanning the table for each removal.
            synchronized (finishedTasks) {
                //If there are more than a fixed number of finished tasks,
                //dispose the oldest ones.
                while (finishedTasks.size() > maxNumberSaveReport) {
                    String oldId = findOldestFinishedTaskId();
                    finishedTasks.remove(oldId);
                }
            }
        }
    }

	/**
	 * The caller holds the finishedTasks lock. Any entry can be chosen, also one with a finish
	 * time later than now.
	 */
	private String findOldestFinishedTaskId() {
	    String oldId = "";
	    long time = Long.MAX_VALUE;
		Enumeration enumeration = finishedTasks.keys();
		while (enumeration.hasMoreElements()) {
		    String id = (String) enumeration.nextElement();
            TaskInfo ti = (TaskInfo) finishedTasks.get(id);
			if (ti.getFinishedTime()<time){
				time = ti.getFinishedTime();
				oldId = id;
			}
		}
		return oldId;
	}

    /**
     * @return The corresponding Monitor Service of this task monitor
     */
    public MonitorService getMonitorService() {
        return monitorService;
    }

    public Vector getAllTaskStatistics() {
        Vector v = new Vector();
        synchronized (taskStatistics) {
            Enumeration enumeration = taskStatistics.elements();
            while (enumeration.hasMoreElements()) {
                v.addElement(enumeration.nextElement());
            }
        }
        return v;
    }

    public TaskStatistic getTaskStatistic(String rptName) {
        return (TaskStatistic)taskStatistics.get(rptName);
    }
}
