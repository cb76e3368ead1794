package jet.server.db.core.trans;

import java.sql.Connection;

/**
 * Takes and releases a named lock in the steps TransExecutorImpl runs.
 */
public interface DbLockHandler {
	/** The first step; false skips the database step. */
	public boolean preObtainLock(String key) throws LockException;

	/** True when obtainLock needs a connection. */
	public boolean requiresConnection();

	/** The database step; conn is null when no connection is required. */
	public void obtainLock(Connection conn, String key) throws LockException;

	public void postObtainLock(String key) throws LockException;

	/** Called after commit, or before rollback. */
	public void releaseLock(String key);

	public String getHandlerDesc();
}
