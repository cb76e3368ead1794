package jet.server.schedule;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import jet.server.log.ServiceLogger;

/**
 * Owns the realm's schedule sets: each JetSchds is kept in the schedule folder as
 * <name>.schds. A set that changes is marked and its CommitRunner told; commit() saves the marked
 * sets to their files.
 */
public class JetSchdsManager implements Committer {
	public static final String SUFFIX = ".schds";

	private String scheduleDir;
	private Hashtable schdsTable = new Hashtable();
	private Vector changed = new Vector();
	private CommitRunner commitRunner;

	/** Loads the sets found in scheduleDir and starts the CommitRunner. */
	public JetSchdsManager(String scheduleDir) {
		this.scheduleDir = scheduleDir;
		File dir = new File(scheduleDir);
		dir.mkdirs();
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(SUFFIX)) {
				JetSchds schds = JetSchds.loadFromFile(files[i].getPath());
				if (schds != null) {
					schdsTable.put(schds.getName(), schds);
				}
			}
		}
		commitRunner = new CommitRunner(this);
	}

	public JetSchds getSchds(String name) {
		return (JetSchds) schdsTable.get(name);
	}

	/** The names of the sets. */
	public Vector getSchdsNames() {
		return new Vector(schdsTable.keySet());
	}

	/** Adds a set, or replaces the set of the same name, and marks it changed. */
	public void addSchds(JetSchds schds) {
		schdsTable.put(schds.getName(), schds);
		setChanged(schds.getName());
	}

	/** Marks the set of that name changed; the next commit saves it. */
	public void setChanged(String name) {
		synchronized (changed) {
			if (!changed.contains(name)) {
				changed.addElement(name);
			}
		}
		commitRunner.notifyCommit();
	}

	/** The file of the set of that name. */
	public String getFilePath(String name) {
		return new File(scheduleDir, name + SUFFIX).getPath();
	}

	/** Saves the changed sets to their files. */
	public void commit() throws Exception {
		String[] names;
		synchronized (changed) {
			names = (String[]) changed.toArray(new String[0]);
			changed.removeAllElements();
		}
		for (int i = 0; i < names.length; i++) {
			JetSchds schds = getSchds(names[i]);
			if (schds != null) {
				schds.saveToFile(getFilePath(names[i]));
				ServiceLogger.logDebug("JetSchdsManager:: saved " + names[i], 6);
			}
		}
	}

	/** Saves what is still changed and stops the CommitRunner. */
	public void stop() {
		commitRunner.stop();
		try {
			commit();
		} catch (Exception e) {
			ServiceLogger.logError(e);
		}
	}

	public String toString() {
		return "JetSchdsManager[" + scheduleDir + "]";
	}
}
