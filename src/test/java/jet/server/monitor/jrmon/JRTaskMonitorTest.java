/*
 * Drives the task monitor through addTask with event codes 0 to 3: submitted, running, finished
 * and failed, the last carrying failedInfo. The monitor is backed by a stub remote service whose
 * clock lags the local one by SERVER_BEHIND ms, whose statistics hold one older report and which
 * records stop and kill calls. The tests check the waiting, running, finished and failed lists,
 * the per-user and per-report counters, copies of repeated scheduled tasks, moving server times
 * onto the local clock, and pruning of finished tasks by age and by count. setUp sets both save
 * limits before start so that nothing is pruned until a test raises them.
 */
package jet.server.monitor.jrmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jet.server.intf.jrs.RemoteMonitorService;
import jet.server.jrc.JRRemoteMonitorService;
import jet.server.monitor.api.task.TaskInfo;
import jet.server.monitor.jrmon.task.JRTaskMonitor;
import jet.server.monitor.jrmon.task.JRTaskStatistic;

/** Task events of each kind reaching the task monitor's lists and counters; pruning; the clock offset. */
public class JRTaskMonitorTest {
	/**
	 * The stub server clock runs this many ms behind the local one, so tests build event times
	 * from now minus this value to stay on the server's clock.
	 */
	private static final long SERVER_BEHIND = 4000;

	/**
	 * Stop and kill requests reaching the stub server, kept in call order as "stop|kill id type"
	 * strings.
	 */
	private final Vector stopped = new Vector();
	private JRRemoteMonitorService remote;
	private JRTaskMonitor tm;

	@Before
	public void setUp() {
		remote = new JRRemoteMonitorService() {
			public long getServerCurrentTime() {
				return System.currentTimeMillis() - SERVER_BEHIND;
			}

			public Vector getAllTaskStatistics() {
				// One statistic for a report no event mentions, with 7 runs and 3 pages, which the
				// first test reads back through getTaskStatistic("old.cls").
				Properties p = props("rptName", "old.cls", "firstSubmitTime", "1000", "runTimesNumber", "7",
						"rptSource", "cat", "submitTime", "2000", "taskID", "T0", "userName", "ann", "rptPages", "3");
				Vector v = new Vector();
				v.add(p);
				return v;
			}

			public void stopTask(String taskID, int taskType) {
				stopped.add("stop " + taskID + " " + taskType);
			}

			public void killTask(String taskID, int taskType) {
				stopped.add("kill " + taskID + " " + taskType);
			}
		};
		// With both limits at 0 the finished list keeps everything, as the first update in the
		// pruning test shows with a ten-minute-old task still counted.
		MonitorEnv.getProperties().setProperty(MonitorEnv.MONITOR_MAX_REPORT_SAVE_NUMBER, "0");
		MonitorEnv.getProperties().setProperty(MonitorEnv.MONITOR_MAX_REPORT_SAVE_TIME, "0");
		tm = new JRTaskMonitor(new JRMonitorService() {
			public int getDefaultInterval() {
				return 60000;
			}

			public RemoteMonitorService getRemoteMonitorService() {
				return remote;
			}
		});
		tm.start();
	}

	@After
	public void tearDown() {
		tm.stop();
		remote.close();
	}

	/**
	 * Builds Properties from alternating key and value arguments, so callers pass an even number
	 * of strings.
	 */
	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	private void submit(String id, int type, String user, long serverTime) {
		// Status "0" by default; the five-argument form lets the scheduled-task test vary the
		// status of a repeated submit.
		submit(id, type, user, serverTime, "0");
	}

	private void submit(String id, int type, String user, long serverTime, String status) {
		tm.addTask(0, props("taskID", id, "taskStatus", status, "rptName", "r.cls", "taskType", String.valueOf(type),
				"serverName", "s1", "submitTime", String.valueOf(serverTime), "rptSource", "cat", "userName", user));
	}

	private void run(String id, long serverTime) {
		// runPort "x" is not a number, and the first test expects the stored run port to come back
		// as -1.
		tm.addTask(1, props("taskID", id, "taskStatus", "4", "runHost", "127.0.0.1", "runPort", "x", "startTime",
				String.valueOf(serverTime)));
	}

	private void finish(String id, long serverTime, String pages) {
		// Pages arrive as text; the first test passes "bad" for B to show that a non-numeric count
		// adds nothing to the page total, which stays 12.
		tm.addTask(2, props("taskID", id, "runHost", "127.0.0.1", "runPort", "1", "finishTime",
				String.valueOf(serverTime), "rptPages", pages, "rstFileName", "r.pdf", "reason", "done",
				"engineInfo", "e", "taskStatus", "6"));
	}

	@Test
	public void eventsOfEachKindMoveTasksAndCount() {
		long now = System.currentTimeMillis() - SERVER_BEHIND;
		submit("A", 1, "ann", now - 3000);
		submit("B", 1, "bob", now - 3000);
		submit("C", 1, "Ann", now - 3000);
		assertEquals(3, tm.getWaitingRptNums());
		// "ann" and "Ann" submitted A and C, and the lookup with "ANN" finds both, so user lookups
		// here ignore case.
		assertEquals(2, tm.getWaitingTasksByUser("ANN").size());

		run("A", now - 2000);
		run("B", now - 2000);
		assertEquals(1, tm.getWaitingRptNums());
		assertEquals(2, tm.getRunningRptNums());
		assertEquals(-1, tm.getTask("A").getRunPort());
		// A second running event for an already running task only updates its status, here to 7.
		tm.addTask(1, props("taskID", "A", "taskStatus", "7"));
		assertEquals(7, tm.getTask("A").getTaskStatus());

		finish("A", now, "12");
		finish("B", now, "bad");
		assertEquals(2, tm.getFinishedRptNums());
		assertEquals(12, tm.getFinishedRptPages());
		assertEquals(2, tm.getFinishedRptNums(1));
		// Worked numbers: A and B waited from now−3000 to now−2000 (1000 ms) and ran from now−2000
		// to now (2000 ms), so the averages are 2000 and 1000.
		assertEquals(2000, tm.getAvgProcessTimeByRpt());
		assertEquals(1000, tm.getAvgWaitTimeByRpt());
		// Expected 1 for ann, 0 for an unknown user and an average of 1 per user, at a point when
		// A (ann) and B (bob) have finished and C (Ann) still waits.
		assertEquals(1, tm.getRptNumsSubmittedByUser("ann"));
		assertEquals(0, tm.getRptNumsSubmittedByUser("carl"));
		assertEquals(1, tm.getAvgSubmitRptNumsByUser());

		// Event 3 moves C from the waiting list into the failed list, keeping the failedInfo text
		// and marking it failed to run.
		tm.addTask(3, props("taskID", "C", "failedInfo", "no data", "taskStatus", "8"));
		assertEquals(0, tm.getWaitingRptNums());
		assertEquals(1, tm.getFailedTasksByUser("ann").size());
		TaskInfo c = (TaskInfo) tm.getAllFailedTasks().get(0);
		assertTrue(c.isFailedToRun());
		assertEquals("no data", c.getFailedInfo());

		// Neither an unknown event code 9 nor a submit with status 3 leaves a task D behind.
		tm.addTask(9, props("taskID", "D"));
		tm.addTask(0, props("taskID", "D", "taskStatus", "3"));
		assertNull(tm.getTask("D"));

		JRTaskStatistic st = (JRTaskStatistic) tm.getTaskStatistic("r.cls");
		// A, B and C were all submitted for r.cls, and the expected run count is 3.
		assertEquals(3, st.getRunTimes());
		// The statistic preloaded from the stub's getAllTaskStatistics keeps its 7 runs and 3
		// pages.
		assertEquals(7, tm.getTaskStatistic("old.cls").getRunTimes());
		assertEquals(3, tm.getTaskStatistic("old.cls").getLastPageNumber());
	}

	@Test
	public void scheduledRepeatsGetUniqueIdsAndStopReachesTheServer() {
		long now = System.currentTimeMillis() - SERVER_BEHIND;
		submit("S", 2, "ann", now);
		// Repeating a scheduled submit with status "0" adds no task, while status "1" adds a copy
		// stored under the id with suffix _uid_1.
		submit("S", 2, "ann", now, "0");
		assertEquals(1, tm.getWaitingRptNums());
		submit("S", 2, "ann", now, "1");
		assertEquals(2, tm.getWaitingRptNums());
		TaskInfo copy = tm.getTask("S_uid_1");
		assertEquals("Scheduled", copy.getTaskType());
		// Stopping the copy sends the original id S and type 2 to the server, as the recorded
		// "stop S 2" shows.
		tm.stopTask(copy);
		submit("I", 1, "ann", now);
		tm.killTask(tm.getTask("I"));
		assertEquals(1, tm.getWaitingRptNums());
		assertEquals("[stop S 2, kill I 1]", stopped.toString());
	}

	@Test
	public void serverTimesAreMovedOntoTheLocalClock() {
		// Server time 1000000 is expected to be stored as about 1004000; the 500 ms band allows
		// for the stub clock being read at a slightly different moment.
		submit("A", 1, "ann", 1000000);
		long stored = tm.getTask("A").getSubmittedTime();
		assertTrue(String.valueOf(stored), Math.abs(stored - (1000000 + SERVER_BEHIND)) < 500);
	}

	@Test(timeout = 20000)
	public void finishedTasksArePrunedByTimeAndNumber() {
		long now = System.currentTimeMillis() - SERVER_BEHIND;
		String[] ids = { "old", "a", "b", "c" };
		// One finish is ten minutes old and three lie within the last three seconds of server
		// time; each task waits 1000 ms and runs 1000 ms.
		long[] finished = { now - 10 * 60000, now - 3000, now - 2000, now - 1000 };
		for (int i = 0; i < ids.length; i++) {
			submit(ids[i], 1, "ann", finished[i] - 2000);
			run(ids[i], finished[i] - 1000);
			finish(ids[i], finished[i], "1");
		}
		tm.update();
		assertEquals(4, tm.getFinishedRptNums());
		// A save time of 5 drops only the ten-minute-old task and keeps the three that finished
		// seconds ago.
		MonitorEnv.getProperties().setProperty(MonitorEnv.MONITOR_MAX_REPORT_SAVE_TIME, "5");
		tm.update();
		assertNull(tm.getTask("old"));
		// A limit of 2 keeps the newest finishes, b and c, and drops a.
		MonitorEnv.getProperties().setProperty(MonitorEnv.MONITOR_MAX_REPORT_SAVE_NUMBER, "2");
		tm.update();
		assertEquals(2, tm.getFinishedRptNums());
		assertNull(tm.getTask("a"));
		assertEquals("c", tm.getTask("c").getTaskID());
		// finish times ahead of the local clock, as with a server clock ahead
		for (int i = 1; i <= 2; i++) {
			submit("f" + i, 1, "ann", now);
			run("f" + i, now);
			finish("f" + i, now + 60000 * i, "1");
		}
		// f1 and f2 finish one and two minutes ahead of now; with a limit of 1 only the later f2
		// survives, so the ranking goes by finish time even when that time is in the future.
		MonitorEnv.getProperties().setProperty(MonitorEnv.MONITOR_MAX_REPORT_SAVE_NUMBER, "1");
		tm.update();
		assertEquals(1, tm.getFinishedRptNums());
		assertEquals("f2", tm.getTask("f2").getTaskID());
	}
}
