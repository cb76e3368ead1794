package jet.server.db.core.trans;

import java.sql.SQLException;

/**
 * Runs a unit of work under a named lock in one transaction: commit on success, rollback on
 * failure, the lock released either way.
 */
public interface TransExecutor {
	/** Runs the callback on a connection under the lock, with the default handler. */
	public Object executeInLock(String key, ExecuteCallback callback) throws SQLException, LockException;

	/** Runs the callback on a connection under the lock, with the given handler. */
	public Object executeInLock(String key, DbLockHandler handler, ExecuteCallback callback)
			throws SQLException, LockException;

	/** Runs the callback under the lock; it gets no connection and its exceptions pass through. */
	public Object executeInLockEx(String key, ExecuteCallbackEx callback) throws LockException, Exception;
}
