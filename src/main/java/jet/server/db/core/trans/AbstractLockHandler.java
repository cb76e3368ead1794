package jet.server.db.core.trans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

import jet.server.log.ServiceLogger;

/**
 * A lock held in this JVM for each key (taken in preObtainLock, freed in releaseLock), with a
 * database step given by the subclasses.
 */
abstract class AbstractLockHandler implements DbLockHandler {
	protected final LockTableIntf lockTable;
	private final Hashtable locks = new Hashtable();

	protected AbstractLockHandler(LockTableIntf t) {
		this.lockTable = t;
	}

	public boolean preObtainLock(String key) throws LockException {
		getLock(key).lock();
		return true;
	}

	/** Runs execObtainLock; if it fails, the lock of this JVM is freed again. */
	public void obtainLock(Connection conn, String key) throws LockException {
		try {
			execObtainLock(conn, key);
		} catch (LockException e) {
			releaseLock(key);
			throw e;
		} catch (RuntimeException e) {
			releaseLock(key);
			throw e;
		}
	}

	protected abstract void execObtainLock(Connection conn, String key) throws LockException;

	public void postObtainLock(String key) throws LockException {
	}

	public void releaseLock(String key) {
		ReentrantLock lock = getLock(key);
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	public boolean requiresConnection() {
		return false;
	}

	public String getHandlerDesc() {
		return getClass().getName() + "[" + lockTable.getTableName() + "]";
	}

	/** Inserts the lock row and commits; a row another server inserted first is fine. */
	protected void addLock(Connection conn, String key, LockTableIntf t) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("INSERT INTO " + t.getTableName() + " (" + t.getColumnName() + ") VALUES (?)");
			stmt.setString(1, key);
			stmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			ServiceLogger.logDebug("lock row '" + key + "' not inserted: " + e.getMessage(), 4);
			conn.rollback();
		} finally {
			closeStatement(stmt);
		}
	}

	protected void closeStatement(Statement s) {
		if (s != null) {
			try {
				s.close();
			} catch (Throwable t) {
				ServiceLogger.logError(t, 4);
			}
		}
	}

	private ReentrantLock getLock(String key) {
		synchronized (locks) {
			ReentrantLock lock = (ReentrantLock) locks.get(key);
			if (lock == null) {
				lock = new ReentrantLock();
				locks.put(key, lock);
			}
			return lock;
		}
	}
}
