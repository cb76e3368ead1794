/*
 * Checks that CommitRunner holds a commit back until notifications have been quiet for the commit
 * interval, and that a notification arriving during a commit brings one more. It also checks that
 * a schedule set managed by JetSchdsManager is written to disk after setChanged and read back by a
 * new manager. The class home sets schedule.commit_interval to 1, and the sleeps are sized around
 * that.
 */
package jet.server.schedule;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import jet.controls.JetObject;
import jet.controls.JetString;

public class CommitRunnerTest {
	private static File home;

	@BeforeClass
	public static void home() throws Exception {
		home = TestHome.create("schedule.commit_interval", "1");
	}

	/** A schedule entry of a set. */
	public static class Entry extends JetObject {
		public JetString when = new JetString(this, "When");
	}

	@Test
	public void eachNotifyRestartsTheQuietInterval() throws Exception {
		// A one-element array lets the anonymous Committer change the count.
		final int[] commits = new int[1];
		CommitRunner runner = new CommitRunner(new Committer() {
			public void commit() {
				commits[0]++;
			}
		});
		// Eight notifies 300 ms apart, 2.4 s in all, produce no commit, so each notify restarts
		// the wait; after 2.3 s of quiet exactly one commit has run.
		for (int i = 0; i < 8; i++) {
			runner.notifyCommit();
			Thread.sleep(300);
		}
		assertEquals(0, commits[0]);
		Thread.sleep(2300);
		assertEquals(1, commits[0]);
		runner.stop();
	}

	@Test
	public void aNotifyDuringTheCommitIsCommittedToo() throws Exception {
		final int[] commits = new int[1];
		final CommitRunner[] runner = new CommitRunner[1];
		runner[0] = new CommitRunner(new Committer() {
			public void commit() {
				// The first commit notifies again from inside commit, and the count of 2 after 4.5
				// s shows that notify was not lost.
				if (commits[0]++ == 0)
					runner[0].notifyCommit();
			}
		});
		runner[0].notifyCommit();
		Thread.sleep(4500);
		runner[0].stop();
		assertEquals(2, commits[0]);
	}

	@Test
	public void scheduleSetSavedChangedCommittedAndLoadedAgain() throws Exception {
		String dir = new File(home, "schedule").getPath();
		JetSchdsManager manager = new JetSchdsManager(dir);
		JetSchds schds = new JetSchds("daily");
		Entry entry = new Entry();
		entry.when.set("08:00");
		schds.add(entry);
		schds.saveToFile(manager.getFilePath("daily"));
		// The set is saved to the manager's path for its name and then loaded back into the
		// manager, so the manager holds the copy read from the file.
		manager.addSchds(JetSchds.loadFromFile(manager.getFilePath("daily")));

		Entry loaded = (Entry) manager.getSchds("daily").get(0);
		assertEquals("08:00", loaded.when.get());
		loaded.when.set("09:30");
		manager.setChanged("daily");
		// setChanged only marks the set; the 2.5 s wait leaves time for the commit that writes it.
		Thread.sleep(2500);
		assertEquals("09:30", ((Entry) JetSchds.loadFromFile(manager.getFilePath("daily")).get(0)).when.get());
		manager.stop();

		// A new manager on the same folder finds "daily" without addSchds, so it loads the saved
		// sets when it is built.
		JetSchdsManager restarted = new JetSchdsManager(dir);
		JetSchds again = restarted.getSchds("daily");
		restarted.stop();
		assertEquals("daily", again.getName());
		assertEquals(65570, again.getVersion());
		assertEquals("09:30", ((Entry) again.get(0)).when.get());
	}
}
