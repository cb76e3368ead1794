/*
 * Runs a caller's callback while a named lock is held, choosing a lock handler from the database
 * adapter and from whether clustering is on. execute drives every call through the same steps. It
 * takes the lock through the handler, opening a connection with auto-commit off and the database's
 * isolation level when the handler or the callback needs one. It then runs the callback, commits
 * and releases the lock. On failure it rolls back, and whenever it opened a connection it restores
 * the settings it changed and closes it.
 */
package jet.server.db.core.trans;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jet.server.ServerEnv;
import jet.server.db.adapter.DBAccessdb;
import jet.server.db.adapter.DBAdapter;
import jet.server.db.adapter.DBHsqldb;
import jet.server.db.adapter.DBOdbc;
import jet.server.db.adapter.DBSQLServerdb;
import jet.server.db.core.DatabaseImpl;
import jet.server.log.ServiceLogger;

/**
 * 简介: <br>
 * 以事务开始，以事务结束 <br>
 * 一个执行过程包含： <br>
 * 1.获得锁   <br>
 * 2.执行过程中产生的对数据库的操作   <br>
 * 3.释放锁   <br>
 * 集群中必须注意集群数据的统一：操作获得锁, 其它服务器必须相应的更新数据   <br>
 */
public class TransExecutorImpl implements TransExecutor {
	private final DbLockHandler lockHandler; //default handler, use when you no specify a handler.
	private final DatabaseImpl database;
	
	/**  create a new TransExecutor */
	public static TransExecutor createTransExecutor(DatabaseImpl database, DBAdapter adapter, LockTableIntf lockTableInfo) {
		//适应以事物执行时锁定的更新查询
		AbstractLockHandler handler;
		// These three adapters get the simple handler even in a cluster, where an error is only
		// logged; the adapter-specific handlers are chosen only when clustering is enabled.
		if(adapter instanceof DBHsqldb || adapter instanceof DBAccessdb || adapter instanceof DBOdbc) {
			handler = new SimpleLockHandler(lockTableInfo);
			if(ServerEnv.isClusterEnabled())
				ServiceLogger.logError("TransExecutor:: the databse is not cluster-safe: " + adapter, 3);
		} else if(!ServerEnv.isClusterEnabled()) {
			handler = new SimpleLockHandler(lockTableInfo);
		} else if(adapter instanceof DBSQLServerdb){	//microsoft sql server
			handler = new MSSQLDbLockHandler(lockTableInfo);
		} else {
			handler = new StdLockHandler(lockTableInfo);
		}
		return new TransExecutorImpl(handler, database);
	}

	protected TransExecutorImpl(DbLockHandler handler, DatabaseImpl database) {
		this.lockHandler = handler;
		this.database = database;
		ServiceLogger.logDebug("TransExecutor:: " + this + ", default handler: " + handler.getHandlerDesc(), 4);
	}
	
	/* see TransExecutor#executeInLock */
	public Object executeInLock(String key, ExecuteCallback callback) throws SQLException, LockException {
		// Lock and SQL exceptions pass through unchanged; any other exception, runtime ones
		// included, is wrapped in an SQLException, unlike executeInLockEx.
		try {
			return execute(key, lockHandler, callback, false);
		} catch(LockException e) {
			throw e;
		} catch(SQLException e) {
			throw e;
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}
	
	/* see TransExecutor#executeInLock */
	public Object executeInLock(String key, DbLockHandler handler, ExecuteCallback callback) throws SQLException, LockException {
		try {
			return execute(key, handler, callback, false);
		} catch(LockException e) {
			throw e;
		} catch(SQLException e) {
			throw e;
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}
	
	/* see TransExecutor#executeInLockEx */
	public Object executeInLockEx(String key, ExecuteCallbackEx callback) throws LockException, Exception {
		return execute(key, lockHandler, callback, true);
	}
	
	/* mixed method */
	private Object execute(String key, DbLockHandler handler, Object callback, boolean isCallbackEx) throws LockException, SQLException, Exception {
		Object result = null;
		boolean isLocked = false;
		boolean isOk = false;
		Connection conn = null;
		Map datas = null;
		if(key == null) {
			throw new LockException("Lock name is null.");
		}
		try {
			// If preObtainLock returns true, obtainLock runs on a connection opened here, or on
			// null when the handler needs none; postObtainLock runs in both cases.
			if(handler.preObtainLock(key)) {	//获得锁
				if(handler.requiresConnection()) {
					conn = openConnection();
					datas = applyTransactionSettings(conn);
				}
				handler.obtainLock(conn, key);
			}
			handler.postObtainLock(key);
			// Set only once the lock is fully taken, so a failure in obtainLock or postObtainLock
			// skips releaseLock and goes straight to rollback and close.
			isLocked = true;

			//执行操作
			if(isCallbackEx) {	//无事物拥有
				// This callback gets no connection, but a connection opened for the lock is still
				// committed below.
				result = ((ExecuteCallbackEx) callback).execute();
			} else {
				// Reusing the handler's connection puts the callback's statements in the same
				// transaction as the lock.
				if(conn == null) {
					conn = openConnection();
					datas = applyTransactionSettings(conn);
				}
				result = ((ExecuteCallback)callback).execute(conn);
			}
			// Commit happens before releaseLock in the finally block; a null connection commits
			// nothing.
			commitConnection(conn);
			isOk = true;
		} finally {
			try {
				if(isLocked) {
					handler.releaseLock(key);	//释放锁
				}
				// Reached when locking, the callback or the commit failed; rollback errors are
				// only logged, so the original exception still propagates.
				if(!isOk) { 	//执行失败，回滚修改
					rollbackConnection(conn);
				}
			} finally {
				restoreAndClose(conn, datas);
			}
		}
		return result;
	}
	
	private Connection openConnection() throws SQLException {
		return database.getConnector().getConnection();
	}
	
	/**
	 * Records only the settings it changes, so restoreAndClose puts back exactly those. A
	 * connection with auto-commit on and READ_COMMITTED, where the database asks for SERIALIZABLE,
	 * gives both entries; a connection that already matches gives an empty map.
	 */
	private Map applyTransactionSettings(Connection conn) throws SQLException {
		Map datas = new HashMap();
		boolean autoCommit = conn.getAutoCommit();
		if(autoCommit) {
			datas.put("autoCommit", autoCommit);
			conn.setAutoCommit(false);
		}
		int txIso = conn.getTransactionIsolation();
		int iso = database.getTransactionIsolation();
		if(txIso != iso) {
			datas.put("transactionIsolation", txIso);
			conn.setTransactionIsolation(iso);
		}
		return datas;
	}
	
	private void restoreAndClose(Connection conn, Map datas) {
		if(conn == null)
			return;
		// A failed restore is logged and does not prevent the close below.
		try {
			Boolean autoCommit;
			Integer transactionIsolation;
			if(datas != null && (autoCommit = (Boolean) datas.get("autoCommit")) != null) {
				conn.setAutoCommit(autoCommit.booleanValue());
			}
			if(datas != null && (transactionIsolation = (Integer)datas.get("transactionIsolation")) != null) {
				conn.setTransactionIsolation(transactionIsolation.intValue());
			}
		} catch (Throwable t) {
			ServiceLogger.logError(t);
		}
		try {
			conn.close();
		} catch(Throwable t) {
			ServiceLogger.logError(t, 3);
		}
	}
	
	private void commitConnection(Connection conn) throws SQLException {
		if(conn != null)
			conn.commit();
	}

	private void rollbackConnection(Connection conn) {
		if(conn != null) {
			try {
				conn.rollback();
			} catch (Throwable t) {
				ServiceLogger.logError(t, 3);
			}
		}
	}

}
