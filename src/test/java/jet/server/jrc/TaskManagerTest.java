/*
 * Runs custom tasks through the schedule task manager of a server that is started once for the
 * whole class, with schedule restore from file switched on. The tests check the active-task list,
 * stopping tasks with and without an owner check, error messages for bad task classes, and
 * timeouts. Tasks are TestHome.SleepTask runs whose delay comes from "test.sleep". waitGone and
 * waitEnded poll at most 50 times, 100 ms apart, so about 5 seconds. The server and task manager
 * are static and shared, so every test uses its own task ids and stops what it starts.
 */
package jet.server.jrc;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jet.JCliResource;
import jet.server.ServerEnv;
import jet.server.intf.jrs.ScheduleTaskManager;
import jet.server.jrserver.JRActiveTaskRecord;
import jet.server.jrserver.JRRptServer;
import jet.server.schedule.LaunchableObj;
import jet.server.schedule.TestHome;

public class TaskManagerTest {
	private static JRRptServer server;
	private static ScheduleTaskManager tasks;

	@BeforeClass
	public static void start() throws Exception {
		File home = TestHome.create("schedule.restore_from_file", "true");
		server = new JRRptServer(home.getPath());
		server.start();
		tasks = server.getTaskManager().getScheduleTaskManager();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Builds the properties runTask reads: task id, owning user id and task class, plus the sleep
	 * time the test task uses.
	 */
	private static Properties props(String taskId, String uid, String cls, long sleep) {
		Properties p = new Properties();
		p.setProperty("jrs.task_id", taskId);
		p.setProperty("jrs.uid", uid);
		p.setProperty("jrs.task_class", cls);
		p.setProperty("test.sleep", String.valueOf(sleep));
		return p;
	}

	private static Properties sleep(String taskId, String uid, long ms) {
		return props(taskId, uid, TestHome.SleepTask.class.getName(), ms);
	}

	/**
	 * Maps active task records to their ids, so the lists can be checked with contains or printed.
	 */
	private static Vector ids(Vector records) {
		Vector v = new Vector();
		for (Object o : records)
			v.add(((JRActiveTaskRecord) o).getTaskId());
		return v;
	}

	private static void waitGone(String taskId) throws InterruptedException {
		// Polls at most 50 × 100 ms = 5 s, then asserts, so a task that is never removed fails the
		// test instead of hanging it.
		for (int i = 0; i < 50 && ids(tasks.getActiveTasks()).contains(taskId); i++)
			Thread.sleep(100);
		assertFalse(ids(tasks.getActiveTasks()).contains(taskId));
	}

	private static void waitEnded(LaunchableObj l) throws InterruptedException {
		for (int i = 0; i < 50 && !l.isPerformed(); i++)
			Thread.sleep(100);
		assertTrue(l.isPerformed());
	}

	@Test
	public void customTaskRunsAndLeavesTheActiveList() throws Exception {
		// The finished counter is static and shared by all runs, so it is compared with its value
		// before this run.
		int before = TestHome.SleepTask.finished;
		assertEquals("run1", tasks.runTask(sleep("run1", "u", 300)));
		// The task sleeps 300 ms, so it is still listed right after runTask returns.
		assertTrue(ids(tasks.getActiveTasks()).contains("run1"));
		waitGone("run1");
		assertEquals(before + 1, TestHome.SleepTask.finished);
	}

	@Test
	public void classNotATaskOrMissingGivesTheCodesError() throws Exception {
		JRTaskManager manager = server.getTaskManager();
		for (String cls : new String[] { "java.lang.String", "no.such.Task" }) {
			// The task manager's runTask returns the launch itself; a class that is not a task and
			// a class that does not exist both end with the CS_ERR_50 message.
			LaunchableObj l = manager.runTask(null, props("bad", "u", cls, 0));
			waitEnded(l);
			assertEquals(JCliResource.getMessage("CS_ERR_50"), l.getMessage());
			// The schedule task manager still returns the given id for such a class; the run then
			// leaves the active list.
			assertEquals("bad", tasks.runTask(props("bad", "u", cls, 0)));
			waitGone("bad");
		}
	}

	@Test
	public void listAndStopRuns() throws Exception {
		tasks.runTask(sleep("ta", "alice", 5000));
		tasks.runTask(sleep("tb", "bob", 5000));
		// Listing by user keeps only tasks whose jrs.uid matches, so alice sees ta but not tb.
		assertEquals("[ta]", ids(tasks.getActiveTasksByUser("alice")).toString());
		assertTrue(ids(tasks.getActiveTasks()).containsAll(java.util.Arrays.asList("ta", "tb")));
		// bob does not own ta, so his stop is refused and returns false.
		assertFalse(tasks.stopActiveTaskByUser("ta", "bob"));
		assertTrue(tasks.stopActiveTaskByUser("ta", "alice"));
		assertTrue(tasks.stopActiveTask("tb"));
		assertTrue(tasks.getActiveTasks().isEmpty());
		// tb is no longer active, so a second stop returns false.
		assertFalse(tasks.stopActiveTask("tb"));
		// Stopping also removes the launches from the task manager.
		assertTrue(server.getTaskManager().getActiveLaunches().isEmpty());
	}

	@Test
	public void runPastItsTimeoutIsStoppedAsTimedOut() throws Exception {
		Properties p = sleep("slow", "u", 5000);
		// A 300 ms timeout against a 5000 ms sleep makes the run time out well inside waitGone's 5
		// seconds.
		p.setProperty("jrs.timeout", "300");
		tasks.runTask(p);
		// Index 0 is this launch, since the other tests leave no active launches behind.
		LaunchableObj l = (LaunchableObj) server.getTaskManager().getActiveLaunches().get(0);
		// The .act file lies under the active realm's schedule folder and is named after the
		// task's hash code; the test expects it to exist after the timeout.
		File act = new File(ServerEnv.realmsPath + ServerEnv.getActiveRealm() + "/schedule/" + l.getTask().hashCode() + ".act");
		waitGone("slow");
		assertEquals(LaunchableObj.TIMEOUT_ERROR, l.getErrorId());
		assertTrue(act.exists());
	}
}
