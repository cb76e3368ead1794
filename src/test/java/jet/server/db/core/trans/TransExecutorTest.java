/*
 * Tests TransExecutor from a DatabaseImpl on an in-memory HSQLDB database with one table T. A
 * callback run under a named lock sees autocommit off, its insert is committed on success and
 * rolled back when it throws, and the lock "K" is freed in every case. assertReleased checks the
 * freeing by taking the same lock from another thread. The last test runs through a StdLockHandler
 * on DatabaseImpl's lock table under the name "ROW".
 */
package jet.server.db.core.trans;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jet.server.db.core.ConnectorManager;
import jet.server.db.core.DatabaseImpl;

public class TransExecutorTest {
	private DatabaseImpl db;

	@Before
	public void setUp() throws Exception {
		Properties p = new Properties();
		p.setProperty("driver", "org.hsqldb.jdbcDriver");
		p.setProperty("url", "jdbc:hsqldb:mem:trans");
		p.setProperty("user", "SA");
		p.setProperty("password", "");
		db = new DatabaseImpl(p);
		Connection c = db.getConnector().getConnection();
		c.createStatement().execute("CREATE TABLE T (V INTEGER)");
		c.close();
	}

	@After
	public void tearDown() {
		// The database is closed first, then destroy drops the pooled connections.
		db.close();
		ConnectorManager.destroy();
	}

	private int count() throws SQLException {
		Connection c = db.getConnector().getConnection();
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM T");
		rs.next();
		int n = rs.getInt(1);
		st.close();
		c.close();
		return n;
	}

	/**
	 * The row is inserted before the throw, so a count of 0 after a failure shows the insert was
	 * rolled back.
	 */
	private ExecuteCallback insert(final boolean fail) {
		return new ExecuteCallback() {
			public Object execute(Connection conn) throws SQLException {
				assertFalse(conn.getAutoCommit());
				conn.createStatement().execute("INSERT INTO T VALUES (1)");
				if (fail)
					throw new SQLException("failed");
				return Integer.valueOf(1);
			}
		};
	}

	/** The lock is free when another thread can take it at once. */
	private void assertReleased(final TransExecutor ex) throws Exception {
		// Holds the callback's value or the exception from the other thread. The 2 s join turns a
		// lock still held into a failed assertion on null rather than a hang.
		final Object[] result = new Object[1];
		Thread t = new Thread() {
			public void run() {
				try {
					result[0] = ex.executeInLockEx("K", new ExecuteCallbackEx() {
						public Object execute() {
							return "free";
						}
					});
				} catch (Exception e) {
					result[0] = e;
				}
			}
		};
		t.start();
		t.join(2000);
		assertEquals("free", result[0]);
	}

	@Test
	public void commitOnSuccess() throws Exception {
		TransExecutor ex = db.getTransExecutor();
		assertEquals(Integer.valueOf(1), ex.executeInLock("K", insert(false)));
		assertEquals(1, count());
		assertReleased(ex);
	}

	@Test
	public void rollbackOnFailure() throws Exception {
		TransExecutor ex = db.getTransExecutor();
		try {
			ex.executeInLock("K", insert(true));
			fail();
		} catch (SQLException expected) {
		}
		assertEquals(0, count());
		assertReleased(ex);
	}

	@Test
	public void exCallbackExceptionPassesAndReleases() throws Exception {
		TransExecutor ex = db.getTransExecutor();
		try {
			ex.executeInLockEx("K", new ExecuteCallbackEx() {
				public Object execute() throws Exception {
					throw new IllegalStateException("x");
				}
			});
			fail();
		} catch (IllegalStateException expected) {
		}
		assertReleased(ex);
	}

	@Test
	public void rowLockHandlerAddsItsRowAndRollsBack() throws Exception {
		TransExecutor ex = db.getTransExecutor();
		StdLockHandler h = new StdLockHandler(new LockTableIntf() {
			public String getTableName() {
				return DatabaseImpl.LOCK_TABLE;
			}

			public String getColumnName() {
				return DatabaseImpl.LOCK_COLUMN;
			}
		});
		ex.executeInLock("ROW", h, insert(false));
		try {
			ex.executeInLock("ROW", h, insert(true));
			fail();
		} catch (SQLException expected) {
		}
		// The first run committed its row and the second was rolled back, leaving one row in T.
		assertEquals(1, count());
		Connection c = db.getConnector().getConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + DatabaseImpl.LOCK_TABLE);
		rs.next();
		// The lock table holds one row after both runs under "ROW".
		assertEquals(1, rs.getInt(1));
		c.close();
	}
}
