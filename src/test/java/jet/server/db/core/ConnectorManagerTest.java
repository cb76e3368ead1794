/*
 * Tests ConnectorManager's pooled Connectors against in-memory HSQLDB databases, each test using
 * its own database name. The cases are pool sharing between the datasource string and the separate
 * settings, reuse or replacement of returned connections, timeouts on a full pool, slot accounting
 * on failures, double release, JNDI and other datasource prefixes, and destroy. tearDown calls
 * destroy so every test starts with no pools. HSQLDB's SESSION_ID() tells whether two pooled
 * handles share one physical connection.
 */
package jet.server.db.core;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.After;
import org.junit.Test;

import jet.server.db.Connector;

public class ConnectorManagerTest {
	private static final String DRIVER = "org.hsqldb.jdbcDriver";

	@After
	public void tearDown() {
		ConnectorManager.destroy();
	}

	/**
	 * Equal ids from two handles mean the pool handed out the same physical connection again.
	 */
	private static int session(Connection c) throws SQLException {
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery("CALL SESSION_ID()");
		rs.next();
		int id = rs.getInt(1);
		st.close();
		return id;
	}

	private static Properties settings(String db, String maxPooled) {
		Properties p = new Properties();
		p.setProperty("driver", DRIVER);
		p.setProperty("url", "jdbc:hsqldb:mem:" + db);
		p.setProperty("user", "SA");
		p.setProperty("password", "");
		p.setProperty("max-pooled", maxPooled);
		return p;
	}

	private static void exec(Connection c, String sql) throws SQLException {
		Statement st = c.createStatement();
		st.execute(sql);
		st.close();
	}

	@Test
	public void jdbcAndDriverSettingsShareOnePool() throws Exception {
		ConnectorManager m = ConnectorManager.getInstance();
		Properties p = new Properties();
		// The datasource string and the four-argument call name the same database and user, and
		// assertSame shows both resolve to one pool.
		p.setProperty("datasource", "jdbc://SA:@jdbc:hsqldb:mem:cm1#driver=" + DRIVER);
		Connector a = m.getConnector(p);
		Connector b = m.getConnector(DRIVER, "jdbc:hsqldb:mem:cm1", "SA", "");
		assertSame(a, b);
		Connection c = a.getConnection();
		assertEquals(1, session(c) > 0 ? 1 : 0);
		c.close();
	}

	@Test
	public void closedConnectionIsReusedWhenTheProbePasses() throws Exception {
		Connector pool = ConnectorManager.getInstance().getConnector(DRIVER, "jdbc:hsqldb:mem:cm2", "SA", "");
		Connection c = pool.getConnection();
		// Creating TBL_DUAL_JINFONET is what separates this test from the next. With the table
		// present the returned connection is handed out again with the same session id; without it
		// a new session is opened.
		exec(c, "CREATE TABLE TBL_DUAL_JINFONET (DUMMY INTEGER)");
		int id = session(c);
		Statement st = c.createStatement();
		c.close();
		try {
			// A statement of the closed handle fails even though its physical connection stays
			// pooled.
			st.execute("VALUES 1");
			fail("statement of a closed connection works");
		} catch (SQLException expected) {
		}
		Connection d = pool.getConnection();
		assertEquals(id, session(d));
		d.close();
	}

	@Test
	public void connectionFailingTheProbeIsReplaced() throws Exception {
		Connector pool = ConnectorManager.getInstance().getConnector(DRIVER, "jdbc:hsqldb:mem:cm3", "SA", "");
		Connection c = pool.getConnection();
		int id = session(c);
		c.close();
		Connection d = pool.getConnection();
		assertTrue(id != session(d));
		d.close();
	}

	@Test
	public void fullPoolTimesOut() throws Exception {
		Properties p = settings("cm4", "1");
		p.setProperty("max-waittime", "-1");
		Connector pool = ConnectorManager.getInstance().getConnector(p);
		Connection c = pool.getConnection();
		long t = System.currentTimeMillis();
		try {
			// With max-pooled 1 and the only connection out, the request fails after waiting at
			// least the 300 ms given.
			pool.getConnection(300);
			fail("no timeout");
		} catch (SQLException expected) {
			assertTrue(System.currentTimeMillis() - t >= 300);
		}
		c.close();
		// Once c is returned, the same timed request succeeds.
		pool.getConnection(300).close();
		// a negative max-waittime waits without limit
		final Connection d = pool.getConnection();
		// Returns d after 300 ms, so the unlimited wait below ends.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
					d.close();
				} catch (Exception e) {
				}
			}
		}.start();
		pool.getConnection().close();
	}

	@Test
	public void testAndFailedReplacementGiveTheirSlotsBack() throws Exception {
		// There is a single slot, so a slot kept by testConnecting or by the failed replacement
		// would make the final getConnection(300) time out.
		Connector pool = ConnectorManager.getInstance().getConnector(settings("cm6", "1"));
		assertTrue(pool.testConnecting());
		Connection c = pool.getConnection();
		// With the password changed, the returned connection is not reused. Opening its
		// replacement with the old empty password fails.
		exec(c, "ALTER USER SA SET PASSWORD 'x'");
		c.close();
		try {
			pool.getConnection();
			fail("stale connection replaced with a wrong password");
		} catch (SQLException expected) {
		}
		// Restores the empty password through a direct connection so the pool can connect again.
		Connection d = DriverManager.getConnection("jdbc:hsqldb:mem:cm6", "SA", "x");
		exec(d, "ALTER USER SA SET PASSWORD ''");
		d.close();
		pool.getConnection(300).close();
	}

	@Test
	public void brokenConnectionIsReleasedOnce() throws Exception {
		Connection c = ConnectorManager.getInstance().getConnector(DRIVER, "jdbc:hsqldb:mem:cm7", "SA", "")
				.getConnection();
		// Closes the physical connection under the pooled handle. The first close of the handle
		// still succeeds and the second throws.
		c.unwrap(Connection.class).close();
		c.close();
		try {
			c.close();
			fail("released twice");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void datasourceWithFailedJndiOtherPrefixOrNoUser() throws Exception {
		Properties p = settings("cm8", "2");
		p.setProperty("datasource", "jndi://jdbc/none");
		// A JNDI name that the default context cannot look up gives no connector.
		assertNull(ConnectorManager.getInstance().getConnector(p));
		p.setProperty("datasource", "other://cm8");
		ConnectorManager.getInstance().getConnector(p).getConnection().close();
		p = new Properties();
		p.setProperty("datasource", "jdbc://jdbc:hsqldb:mem:cm8#driver=" + DRIVER);
		ConnectorManager.getInstance().getConnector(p).getConnection().close();
	}

	@Test
	public void destroyClosesConnectionsAndDropsPools() throws Exception {
		Connector pool = ConnectorManager.getInstance().getConnector(DRIVER, "jdbc:hsqldb:mem:cm5", "SA", "");
		Connection c = pool.getConnection();
		// destroy also closes connections already handed out, and afterwards the same settings
		// give a new Connector.
		ConnectorManager.destroy();
		try {
			session(c);
			fail("connection open after destroy");
		} catch (SQLException expected) {
		}
		assertNotSame(pool, ConnectorManager.getInstance().getConnector(DRIVER, "jdbc:hsqldb:mem:cm5", "SA", ""));
	}

	@Test
	public void jndiDataSourceIsLookedUp() throws Exception {
		// The previous factory is restored in finally so later tests in the JVM keep their JNDI
		// setup.
		String old = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
		try {
			Properties p = new Properties();
			// jdbc/system is looked up as java:comp/env/jdbc/system, the only name the test
			// context answers.
			p.setProperty("datasource", "jndi://jdbc/system");
			Connector ds = ConnectorManager.getInstance().getConnector(p);
			Connection c = ds.getConnection();
			assertTrue(session(c) > 0);
			c.close();
			assertTrue(ds.testConnecting());
			ds.getConnection(30000).close();
			// The 30000 ms wait reaches the JNDI data source as a login timeout of 30 s.
			assertEquals(30, TestContextFactory.last.getLoginTimeout());
		} finally {
			if (old == null)
				System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			else
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, old);
		}
	}

	/** A context that knows java:comp/env/jdbc/system only. */
	public static class TestContextFactory implements InitialContextFactory {
		/**
		 * The data source built by the most recent getInitialContext, kept so the test can read
		 * its login timeout.
		 */
		static JDBCDataSource last;

		public Context getInitialContext(Hashtable env) {
			final JDBCDataSource ds = last = new JDBCDataSource();
			ds.setUrl("jdbc:hsqldb:mem:cmjndi");
			ds.setUser("SA");
			ds.setPassword("");
			// The proxy answers lookup of the one known name with the data source and throws
			// NameNotFoundException for any other name; every other Context method returns null.
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
					new InvocationHandler() {
						public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
							if (m.getName().equals("lookup")) {
								if ("java:comp/env/jdbc/system".equals(String.valueOf(args[0])))
									return ds;
								throw new NameNotFoundException(String.valueOf(args[0]));
							}
							return null;
						}
					});
		}
	}
}
