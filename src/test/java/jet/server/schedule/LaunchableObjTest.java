/*
 * Runs LaunchableObj around TestHome.SleepTask in a home with schedule.restore_from_file set. It
 * checks the order in which start and termination listeners are told, and the .act file under the
 * active realm's schedule folder while a task runs. The file is named by the task's hashCode,
 * removed after a normal run and kept after a timeout. A task without toProperties gets no file,
 * and a null task yields the CS_ERR_50 message.
 */
package jet.server.schedule;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import jet.JCliResource;
import jet.cs.TaskIntf;
import jet.server.ServerEnv;

public class LaunchableObjTest {
	@BeforeClass
	public static void home() throws Exception {
		TestHome.create("schedule.restore_from_file", "true");
	}

	private static LaunchableObj launch(long sleep) {
		Properties p = new Properties();
		p.setProperty("jrs.task_id", "t1");
		p.setProperty("test.sleep", String.valueOf(sleep));
		return new LaunchableObj(new TestHome.SleepTask(p), 0);
	}

	private static File actFile(LaunchableObj l) {
		// The path where the tests look for the task's .act file: the realm folder, then schedule,
		// then the task's hashCode.
		return new File(ServerEnv.realmsPath + ServerEnv.getActiveRealm() + "/schedule/" + l.getTask().hashCode() + ".act");
	}

	@Test
	public void listenersAreToldLastAddedFirst() {
		final Vector told = new Vector();
		LaunchableObj l = launch(0);
		// Each name adds one listener of each kind, "a" first; the expected order shows the last
		// added is told first.
		for (final String name : new String[] { "a", "b" }) {
			l.addStartListener(new StartListener() {
				public void started(Object source) {
					told.add("start " + name);
				}
			});
			l.addTerminationListener(new TerminationListener() {
				public void terminated(Object source) {
					told.add("end " + name);
				}
			});
		}
		l.run();
		assertEquals("[start b, start a, end b, end a]", told.toString());
		assertTrue(l.isPerformed());
		assertFalse(l.isActive());
	}

	@Test
	public void actFileWrittenWhileRunningAndRemovedAfter() throws Exception {
		// A 300 ms sleep keeps the task running while the start listener looks for the file.
		final LaunchableObj l = launch(300);
		final boolean[] seen = new boolean[1];
		l.addStartListener(new StartListener() {
			public void started(Object source) {
				seen[0] = actFile(l).exists();
			}
		});
		l.run();
		assertTrue(seen[0]);
		assertFalse(actFile(l).exists());
	}

	@Test
	public void noActFileForATaskThatCannotGiveItsProperties() {
		// This task implements TaskIntf but not CustomTaskIntf, so unlike SleepTask it has no
		// toProperties, and no .act file is expected.
		final LaunchableObj l = new LaunchableObj(new TaskIntf() {
			public String getId() {
				return "plain";
			}

			public Runnable getRunnableObj() {
				return new Thread();
			}
		}, 0);
		final boolean[] seen = new boolean[1];
		l.addStartListener(new StartListener() {
			public void started(Object source) {
				seen[0] = actFile(l).exists();
			}
		});
		l.run();
		assertFalse(seen[0]);
		assertTrue(l.isPerformed());
	}

	@Test
	public void actFileKeptAfterTimeout() throws Exception {
		LaunchableObj l = launch(5000);
		// Runs on its own thread so the test can mark a timeout and stop it midway; after the
		// interrupt the object is inactive but the file remains.
		Thread t = new Thread(l);
		t.start();
		Thread.sleep(200);
		assertTrue(actFile(l).exists());
		l.setTimeIsOut();
		l.beforeStopLaunch(t, true);
		t.interrupt();
		t.join(2000);
		assertFalse(l.isActive());
		assertTrue(actFile(l).exists());
	}

	@Test
	public void nullTaskGivesItsMessage() {
		// run returns without throwing for a null task and leaves the CS_ERR_50 resource text as
		// its message.
		LaunchableObj l = new LaunchableObj(null, 0);
		l.run();
		assertEquals(JCliResource.getMessage("CS_ERR_50"), l.getMessage());
	}
}
