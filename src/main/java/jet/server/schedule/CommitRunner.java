package jet.server.schedule;

import jet.server.log.ServiceLogger;

public class CommitRunner implements Runnable {

	/**
	 * @param committer - an implementation of {@link Committer} interface
	 */
public CommitRunner(Committer committer) {
	this.committer = committer;
	// Seconds to ms, capped at 10 minutes: 900 s gives 900000, stored as 600000.
	commitInterval = jet.server.ServerEnv.getCommitInterval() * 1000L;
	commitInterval = commitInterval > 600000 ? 600000 : commitInterval;
	
	ServiceLogger.logEvent(5610001, new Object[]{committer, new Long(commitInterval)}, 5);
	
	Thread thr = new Thread(this);
	thr.setPriority(Thread.MIN_PRIORITY);
	thr.start();
}

public void run() {

	ServiceLogger.logEvent(5610002, 5);

	while (!stopped) {
		try {
			synchronized (lock) {
				lock.wait(commitInterval);
			}
			commitIfDue();
			if (stopped)
				return;
		} catch (Throwable th) {
			ServiceLogger.logError(th);
		}
	}
}

public void stop() {
	stopped = true;
}

private void commitIfDue() throws Exception {

	if (isCommitDue()) {
		// Cleared before the commit, so a notify during it is committed later; after a throw the
		// commit is retried on the next wakeup.
		commitPending = false;
		try {
			committer.commit();
		} catch (Throwable e) {
			commitPending = true;
			throw e;
		}
	}
}

private boolean isCommitDue() {
	if(!commitPending)
		return false;
	
	long now = System.currentTimeMillis();
	
	// Each notifyCommit restarts this wait, so a commit runs only after a full interval with no
	// notify.
	return (now - lastNotifyTime) >= commitInterval; 
}

public void notifyCommit(){
	lastNotifyTime = System.currentTimeMillis();
	commitPending = true;
}

private Committer committer = null;
long commitInterval;
volatile boolean stopped = false;
private volatile boolean commitPending = false;
private volatile long lastNotifyTime = 0;
private Object lock = new Object();
private long lastCommit = 0;
} // class CommitRunner
