package jet.server.db.core;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import jet.server.ServerEnvBuilder;
import jet.server.db.Connector;
import jet.server.log.ServiceLogger;

/**
 * At most one instance exists at a time; building it starts the idle-connection controller thread,
 * which runs until destroy stops it.
 */
public final class ConnectorManager {
    private static ConnectorManager instance = null;
    /**
     * Default cap of 128 open connections (1 << 7) per pool, read only when a pool is built
     * without a max-pooled property; changing these static defaults affects only pools created
     * afterwards.
     */
    public static int MAX_HOLD = 1 << 7;
    /**
     * Zero or less disables idle closing, since closeIdle requires maxIdleTime > 0.
     */
    public static long MAX_IDLE = 10 * 60 * 1000L; //For milliseconds, default is 10 minutes
    /**
     * A non-positive wait makes getConnection wait without limit when the pool is full.
     */
    public static long MAX_WAIT = 30 * 1000L; //For milliseconds, default is half a minute

    /**
     * Private so instances come only from newInstance; the controller thread starts here, before
     * the instance reference is published.
     */
    private ConnectorManager() {
        controllerThread = new Thread(controller);
        controllerThread.start();
    }

    /**
     * Same as newInstance: returns the existing manager or creates it.
     */
    public static ConnectorManager getInstance() {
        return newInstance();
    }
    
    /**
     * Creates the instance lazily under the class lock, so concurrent first callers get the same
     * object; after destroy sets it to null, the next call builds a fresh manager with a new
     * controller thread and no pools.
     */
    public static ConnectorManager newInstance() {
        synchronized (ConnectorManager.class) {
            if (instance == null) {
                instance = new ConnectorManager();
            }
        }
        return instance;
    }

    /**
     * Runs entirely under the class lock, so it cannot interleave with newInstance: the controller
     * is stopped and awaited, then every pool is disconnected, then the pool list and the static
     * driver cache are emptied.
     */
    public static void destroy() {
        synchronized (ConnectorManager.class) {
            if (instance == null) {
                return;
            }
            // The controller thread is interrupted only while it sleeps. Otherwise it notices
            // stop() at its next check, and this loop polls every 250 ms until it has finished,
            // interrupting a sleep that began just before stop().
            if (instance.controller != null) {
                instance.controller.stop();
                while (!instance.controller.isFinished()) {
                    if (instance.controller.isSleeping()) {
                        instance.controllerThread.interrupt();
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ir) {
                        // An interrupt of this waiting thread is only logged; the loop keeps
                        // polling until the controller reports finished.
                        ServiceLogger.logError(ir, 3);
                    }
                }
            }

            // A failure while disconnecting one pool is logged and does not stop the remaining
            // pools from being closed.
            for (Iterator i = instance.pools.iterator(); i.hasNext();) {
                ConnectionPool pool = (ConnectionPool) i.next();
                try {
                    pool.disconnect();
                } catch (SQLException sql) {
                    ServiceLogger.logError(sql, 3);
                }
            }
            instance.pools.clear();
            // The driver cache is static, so clearing it here makes the next manager load its
            // drivers again.
            ConnectorManager.driverCache.clear();
            instance = null;
            try {
                // The class lock is still held during this pause, so a newInstance call made
                // during teardown waits at least this extra second.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                ServiceLogger.logError(e, 3);
            }	    
        }
    }

    public synchronized Connector getConnector(Properties properties) {
        Connector connector = null;
        Properties props = null;
        String datasource = properties.getProperty("datasource");
        if (datasource != null) {
            if (datasource.startsWith("jndi://")) {
                props = parseDatasource(datasource, properties);
                try {
                    connector = new JNDIDataSource(props);
                    return connector;
                } catch (Exception e) {
                    e.printStackTrace();
                    ServiceLogger.logError(e);
                    // No pool is built from the JNDI settings: the caller gets no connector.
                    return null;
                }
            }
            if (datasource.startsWith("jdbc://")) {
                props = parseDatasource(datasource, properties);
            } else {
                // file:// and any other datasource use the url and driver settings. Cloned so the
                // pool never shares the caller's Properties object.
                props = (Properties) properties.clone();
            }
        } else {
            props = (Properties) properties.clone();
        }
        String key = buildKey(props);
        if (pools.contains(key)) {
            connector = (Connector) pools.get(key);
        } else {
            // A new pool is not connected yet; it loads its driver and opens its first connection
            // on its first connect or getConnection call.
            connector = new ConnectionPool(props);
            pools.append(connector);
        }
        return connector;
    }

    /**
     * Each argument must be non-null, since Properties.setProperty rejects null values with a
     * NullPointerException.
     */
    public Connector getConnector(String driver, String url, String user,
            String password) {
        Properties props = new Properties();
        props.setProperty("driver", driver);
        props.setProperty("url", url);
        props.setProperty("user", user);
        props.setProperty("password", password);
        return getConnector(props);
    }

    // Pools load drivers under their own locks, so the shared cache is synchronized.
    private static Map driverCache = Collections.synchronizedMap(new HashMap(1 << 1));
    /**
     * Pools stored under the buildKey string each pool uses as its name; touched only inside this
     * manager's synchronized methods or under the class lock in destroy.
     */
    private DBCollectionImpl pools = new DBCollectionImpl();

    private Thread controllerThread;
    /**
     * destroy uses this controller together with controllerThread to stop the sweep and wait for
     * it to end.
     */
    private LifeCycleController controller = new LifeCycleController();

    /**
     * Called when a pool destroys itself, so a later getConnector with the same settings builds a
     * new pool.
     */
    private synchronized void remove(ConnectionPool pool) {
        pools.remove(pool.name);
    }

    /**
     * Run by the controller thread; holding the manager lock for the whole sweep makes
     * getConnector calls wait until every pool has been checked, and each closeIdle also takes
     * that pool's own lock.
     */
    private synchronized void closeIdleConnections() {
        for (Iterator i = pools.iterator(); i.hasNext();) {
            ConnectionPool pool = (ConnectionPool) i.next();
            pool.closeIdle();
        }
    }

    /**
     * Sweeps idle connections once per interval; its flags are read and written only inside this
     * object's monitor, so destroy on another thread sees their current values.
     */
    private final class LifeCycleController implements Runnable {
        /**
         * Three minutes in milliseconds (1000 * 60 * 3 = 180000), so an idle connection can stay
         * open up to about this long beyond its max-idletime.
         */
        long interval = 1000 * 60 * 3;
        // Running from construction, so a stop() before the thread starts is not undone.
        boolean running = true;
        /**
         * Set only as run exits, whether through stop, an interrupt or the loop ending; destroy
         * spins until it is true.
         */
        boolean finished = false;
        /**
         * True only across the sleep, so destroy interrupts a sleep and never a sweep in progress.
         */
        boolean sleeping = false;

        public void run() {
            // The running flag is checked before the sleep, after it and after each sweep, so a
            // stop takes effect at the next of these points without starting another sweep.
            while (isRunning()) {
                synchronized (this) {
                    sleeping = true;
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ie) {
                    // An interrupt ends the loop even without stop; destroy relies on this to cut
                    // a three-minute sleep short.
                    break;
                }
                synchronized (this) {
                    sleeping = false;
                }
                if (!isRunning()) {
                    break;
                }
                closeIdleConnections();
                if (!isRunning()) {
                    break;
                }
            }
            synchronized (this) {
                finished = true;
            }
        }

        synchronized void stop() {
            running = false;
        }

        synchronized boolean isSleeping() {
            return sleeping;
        }

        synchronized boolean isFinished() {
            return finished;
        }

        synchronized boolean isRunning() {
            return running;
        }
    }

    /**
     * Pairs a pooled connection with the time it entered the idle list; release makes a new
     * LifeCycle each time, so lastAccess marks when the connection last became idle.
     */
    private final class LifeCycle {
        Connection connection;
        private long lastAccess;

        public LifeCycle(Connection connection) {
            this.connection = connection;
            lastAccess = System.currentTimeMillis();
        }

        public long lastAccessTime() {
            return lastAccess;
        }
    }

    /**
     * Pool for one set of JDBC settings. openCount counts every physical connection it holds, idle
     * or handed out; getConnection takes from idle first, else opens a new one while below
     * maxPooled, else waits on the pool's monitor, which release notifies.
     */
    private final class ConnectionPool extends AbstractDBObject implements Connector {
        /**
         * Hash of the key string, used as both the hash code and the equality test.
         */
        private int hash;
        private int maxPooled;
        private long maxIdleTime;
        private long maxWaitTime;
        private Driver driver;
        private boolean connected = false;
        private ArrayList idle;
        private HashMap inUse;
        /**
         * Physical connections opened and not yet closed, idle or in use; openConnection is the
         * only place that increments it, each close path decrements it, and it is compared with
         * maxPooled.
         */
        private int openCount;

        public ConnectionPool(Properties properties) {
            super(buildKey(properties), properties);
            hash = this.getName().hashCode();
            // Limits arrive as text; a value that is not a number makes the constructor throw
            // NumberFormatException.
            maxPooled = Integer.parseInt(getProperty("max-pooled",
                    String.valueOf(MAX_HOLD)));
            maxIdleTime = Long.parseLong(getProperty("max-idletime",
                    String.valueOf(MAX_IDLE)));
            maxWaitTime = Long.parseLong(getProperty("max-waittime",
                    String.valueOf(MAX_WAIT)));
            idle = new ArrayList(maxPooled);
            inUse = new HashMap(maxPooled);
        }

        /**
         * Loads the driver if needed, opens one connection, logs database and driver details and
         * closes it again without touching the idle list; returns false when the driver returns no
         * connection.
         */
        public synchronized boolean testConnecting() throws SQLException {
            if (driver == null) {
                driver = loadDriver(getClasspath(), getDriver(), getURL());
                if (driver == null) {
                    throw new SQLException("Cannot load " + getDriver());
                }
            }
            Connection connection = openConnection();
            if (connection != null) {
                try {
                    DatabaseMetaData metaData = connection.getMetaData();
                    ServiceLogger.logDebug(
                            "Database:" + metaData.getDatabaseProductName() + ", "
                                    + metaData.getDatabaseProductVersion()
                                    + ", Driver:" + metaData.getDriverName() + ", "
                                    + metaData.getDriverVersion(),
                            4);
                    // Commits before closing when auto-commit is off; every place in this class
                    // that closes a physical connection follows the same commit-then-close order.
                    if (!connection.getAutoCommit()) {
                        connection.commit();
                    }
                } finally {
                    // openConnection counted it, so closing it gives its slot back.
                    openCount--;
                    connection.close();
                }
                return true;
            }
            return false;
        }

        /**
         * Loads the driver on first use and seeds the idle list with one connection; if none
         * opens, connected stays false and the next getConnection calls connect again.
         */
        public synchronized void connect() throws SQLException {
            if (driver == null) {
                driver = loadDriver(getClasspath(), getDriver(), getURL());
                if (driver == null)
                    throw new SQLException(
                            "No suitable driver for " + getDriver());
            }
            if (connected) {
                return;
            }
            Connection connection = openConnection();
            if (connection != null) {
                idle.add(new LifeCycle(connection));
            }
            // openCount decides, not this call's result; after a disconnect it is zero, so a null
            // connection leaves the pool unconnected.
            connected = openCount > 0;
        }

        /**
         * Commits and closes in-use connections first, then idle ones; a failure on one connection
         * is logged and that connection is still removed, so both collections end empty.
         */
        public synchronized void disconnect() throws SQLException {
            if (!connected) {
                return;
            }
            Iterator iterator = inUse.keySet().iterator();
            while (iterator.hasNext()) {
                Connection conn = (Connection) iterator.next();
                try {
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                    conn.close();
                } catch (SQLException sql) {
                    ServiceLogger.logError(sql, 3);
                } finally {
                    iterator.remove();
                }
            }
            iterator = idle.iterator();
            while (iterator.hasNext()) {
                Connection conn = ((LifeCycle) iterator.next()).connection;
                try {
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                    conn.close();
                } catch (SQLException sql) {
                    ServiceLogger.logError(sql, 3);
                } finally {
                    iterator.remove();
                }
            }

            // Reset to zero rather than counted down, because the loops above remove connections
            // without adjusting the count.
            openCount = 0;
            connected = false;
        }

        /**
         * Waits at most the pool's max-waittime, MAX_WAIT by default.
         */
        public Connection getConnection() throws SQLException {
            return getConnection(maxWaitTime);
        }

        /**
         * Synchronized on the pool, so wait releases the monitor and lets release return
         * connections meanwhile. Idle connections are taken first-in first-out: index 0 is the one
         * released longest ago.
         */
        public synchronized Connection getConnection(long timeout)
                throws SQLException {
            Connection conn = null;
            if (!connected) {
                connect();
            }
            if (!idle.isEmpty()) {
                LifeCycle lifeCycle = (LifeCycle) idle.remove(0);
                conn = lifeCycle.connection;
                // A stale connection is swapped for a new one. The finally block takes the stale
                // one off openCount even if closing it fails, and openConnection adds one, so the
                // count stays the same; if the new one cannot open, the stale one is still gone.
                if (!isValid(conn)) {
                    ServiceLogger.logDebug(3640002, DateFormat
                            .getDateTimeInstance()
                            .format(new Date(lifeCycle
                                    .lastAccessTime())), 3);

                    // replace the stale connection with a fresh one
                    try {
                        if (!conn.getAutoCommit()) {
                            conn.commit();
                        }
                        conn.close();
                    } catch (SQLException sql) {
                        ServiceLogger.logError(sql, 2);
                    } finally {
                        openCount--;
                    }
                    conn = openConnection();
                }
            } else {
                // Pool is full: wait for a notify from release or for the timeout, then retry with
                // the time left. For example with 30000 ms and a notify after 12000 ms the retry
                // gets 18000 ms; if the wait runs its full 30000 ms, t reaches 30000 and the call
                // throws.
                if (openCount >= maxPooled) {
                    long startTime = System.currentTimeMillis();
                    try {
                        this.wait(timeout > 0 ? timeout : 0);
                    } catch (InterruptedException ir) {
                        // The interrupt becomes an SQLException carrying only its message.
                        throw new SQLException(ir.getMessage());
                    }
                    long t = System.currentTimeMillis() - startTime;
                    if (timeout <= t && timeout > 0) {
                        throw new SQLException("Connecting is overtime.");
                    }
                    // a non-positive timeout means waiting without limit
                    return getConnection(timeout > 0 ? timeout - t : timeout);
                }
                // Nothing idle and below the cap: a new physical connection is opened and counted.
                conn = openConnection();
            }
            // The caller receives a proxy; inUse maps the real connection to it, which is how
            // release later finds and detaches that proxy's handler.
            Connection c = wrap(conn);
            inUse.put(conn, c);
            return c;
        }

        // Probes the connection with a query that returns no rows.
        private boolean isValid(Connection conn) {
            // Probes a fixed table, qualified with the quoted schema when one is set, using a
            // WHERE 0=1 query that returns no rows, so only a failure to run it marks the
            // connection invalid; for schema S the table becomes "S". followed by the fixed name.
            String table = "TBL_DUAL_JINFONET";
            String schema = getProperty("schema");
            if (schema != null && schema.length() > 0) {
                table = "\"" + schema + "\"." + table;
            }
            Statement stmt = null;
            boolean valid = false;
            try {
                stmt = conn.createStatement();
                stmt.executeQuery("SELECT * FROM " + table + " WHERE 0=1")
                        .close();
                valid = true;
            } catch (SQLException ignore) {
                ServiceLogger.logDebug(
                        "invalid connection, id:" + conn.hashCode(),
                        3);
            } finally {
                try {
                    // Any throwable while closing the statement also counts as invalid, overriding
                    // a probe that succeeded.
                    stmt.close();
                } catch (Throwable t) {
                    valid = false;
                }
            }
            return valid;
        }

        /**
         * Closes all connections and then removes this pool from the manager, so a later
         * getConnector with the same settings creates a new pool.
         */
        public void destroy() {
            try {
                disconnect();
            } catch (SQLException se) {
                ServiceLogger.logError(se, 3);
            }
            ConnectorManager.this.remove(this);
        }

        public String getClasspath() {
            return getProperty("classpath");
        }

        public String getDriver() {
            return getProperty("driver");
        }

        public String getURL() {
            return getProperty("url");
        }

        public String getUser() {
            return getProperty("user");
        }

        public String getPassword() {
            return getProperty("password");
        }

        public boolean equals(Object obj) {
            return hash == obj.hashCode();
        }

        public int hashCode() {
            return hash;
        }

        public String toString() {
            return this.getName();
        }

        /**
         * Resolves a driver from the cache when present, else by loading the class from the
         * semicolon-separated classpath in a separate class loader, else through DriverManager.
         * HSQLDB takes its classpath from the server setting hsqldb.classpath and is neither read
         * from nor stored in the cache, so each HSQLDB pool loads its own driver.
         */
        private Driver loadDriver(String classpath, String driverClass,
                String urlString) {
            boolean hsql = "org.hsqldb.jdbcDriver".equals(driverClass);
            if (hsql) {
                classpath = ServerEnvBuilder.servEnv
                        .getProperty("hsqldb.classpath");
                setProperty("shutdown", "false");
            }
            // Drivers are cached per classpath plus class name, so one driver class loaded from
            // two jar lists gives two entries; with no classpath the key is the class name alone.
            String driverKey = (classpath == null) ? driverClass : classpath
                    + driverClass;
            Driver driver = null;
            if (driverCache.containsKey(driverKey) && !hsql) {
                driver = (Driver) driverCache.get(driverKey);
            } else {
                if (classpath != null && classpath.trim().length() > 0) {
                    // Each ;-separated entry becomes a file URL; for example a.jar;b.jar gives two
                    // URLs, and empty entries between separators are skipped by the tokenizer.
                    StringTokenizer st = new StringTokenizer(classpath, ";",
                            false);
                    List paths = new ArrayList();
                    while (st.hasMoreElements()) {
                        paths.add(st.nextElement());
                    }
                    try {
                        URL[] urls = new URL[paths.size()];
                        for (int i = 0; i < urls.length; i++) {
                            urls[i] = new File((String) paths.get(i))
                                    .toURL();
                        }
                        // With a null parent the loader delegates only to the bootstrap loader, so
                        // the driver class must come from the listed jars.
                        ClassLoader clsLoader = new URLClassLoader(urls, null);
                        driver = (Driver) clsLoader.loadClass(driverClass)
                                .newInstance();

                    } catch (Exception e) {
                        ServiceLogger.logError(e);
                        driver = null;
                    }
                }
                // Fallback when no classpath is set or loading from it failed: loading the class
                // lets a JDBC driver register itself, and DriverManager then returns one that
                // accepts the URL.
                if (driver == null) {
                    try {
                        Class.forName(driverClass);
                        driver = DriverManager.getDriver(urlString);
                    } catch (Exception e) {
                        ServiceLogger.logError(e);
                        driver = null;
                    }
                }
            }
            // Only a driver actually found is cached, and an existing entry is never replaced.
            if (driver != null && !hsql && !driverCache.containsKey(driverKey)) {
                driverCache.put(driverKey, driver);
            }
            return driver;
        }

        /**
         * The driver must already be loaded; a URL the driver rejects fails before any connection
         * is attempted.
         */
        private Connection openConnection() throws SQLException {
            if (!driver.acceptsURL(getURL())) {
                throw new SQLException("Cannot accept URL: " + getURL());
            }
            Connection connection = null;
            try {
                // Properties rejects null values, so url and driver must be set before a
                // connection can open; a user or password not set is left to the driver.
                Properties properties = new Properties();
                if (this.getUser() != null) {
                    properties.setProperty("user", this.getUser());
                }
                if (this.getPassword() != null) {
                    properties.setProperty("password", this.getPassword());
                }
                properties.setProperty("url", this.getURL());
                properties.setProperty("driver", this.getDriver());
                connection = driver.connect(getURL(), properties);
            } catch (SQLException se) {
                ServiceLogger.logError(se);
                ServiceLogger.logError("Connection URL:" + getURL()
                        + ",\tConnection User:" + getUser());

                // Rethrown as a new SQLException with only the message, after logging the URL and
                // user but not the password.
                throw new SQLException(se.getMessage());
            }
            if (connection != null) {
                // HSQLDB connections get SET WRITE_DELAY FALSE when hsql-write-delay is unset or
                // blank, otherwise the value in milliseconds, e.g. 500 gives SET WRITE_DELAY 500
                // MILLIS; a failure of this statement is only logged and the connection is still
                // used.
                if ("org.hsqldb.jdbcDriver".equals(getDriver())) {
                    Statement stmt = null;
                    String writeDelay = getProperty("hsql-write-delay");
                    StringBuffer sql = new StringBuffer();
                    sql.append("SET WRITE_DELAY ");
                    if (writeDelay == null || writeDelay.trim().length() == 0) {
                        sql.append("FALSE");
                    } else {
                        sql.append(writeDelay).append(" MILLIS");
                    }
                    try {
                        stmt = connection.createStatement();
                        stmt.execute(sql.toString());
                    } catch (SQLException sql1) {
                        ServiceLogger.logError(sql1);
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                        // Clears warnings left by the setting statement so the connection's first
                        // user does not see them.
                        connection.clearWarnings();
                    }
                }
                // Counted only when the driver returned a connection, so a null result leaves the
                // count unchanged.
                openCount++;
            }
            return connection;
        }

        /**
         * The proxy implements only Connection, so callers cannot cast it to a driver-specific
         * connection class.
         */
        private Connection wrap(Connection connection) {
            return (Connection) Proxy.newProxyInstance(
                    Connection.class.getClassLoader(), connectionInterfaces,
                    new ConnectionInvocationHandler(connection));
        }

        /**
         * Runs under the pool lock when a proxy is closed or finalized. Normally the real
         * connection returns to idle with a fresh timestamp and the proxy's handler is cut off
         * from it; if clearing warnings fails, that connection is closed and uncounted and a newly
         * opened one goes to idle instead.
         */
        private synchronized void release(Connection connection) {
            try {
                connection.clearWarnings();
                idle.add(new LifeCycle(connection));
                ConnectionInvocationHandler ref = (ConnectionInvocationHandler) Proxy
                        .getInvocationHandler(inUse.remove(connection));
                ref.connection = null; // decouple connection finalizer
                                        // reference
            } catch (SQLException se) {
                ServiceLogger.logError(se);
                // The broken connection leaves inUse too; its proxy is decoupled by its close.
                inUse.remove(connection);
                try {
                    idle.add(new LifeCycle(openConnection()));
                } catch (SQLException sql) {
                    sql.printStackTrace();
                } finally {
                    try {
                        if (!connection.getAutoCommit()) {
                            connection.commit();
                        }
                        connection.close();
                    } catch (SQLException sql) {
                        ServiceLogger.logError(sql, 3);
                    } finally {
                        openCount--;
                    }
                }
            }
            // A pool that has dropped to zero open connections reopens one so that a connection
            // stays available.
            if (openCount == 0) {
                try {
                    idle.add(new LifeCycle(openConnection()));
                } catch (SQLException se) {
                    ServiceLogger.logError(se);
                }
            }
            // Wakes one thread waiting in getConnection for a free slot.
            this.notify();
        }

        /**
         * Called by the controller. Closes idle connections whose time since release has reached
         * maxIdleTime, but only while more than one is open, so the sweep never closes the pool's
         * only open connection; with the 10 minute default, one released 11 minutes ago is closed
         * at the next sweep if openCount is 2 or more.
         */
        private synchronized void closeIdle() {
            if (!connected) {
                return;
            }
            Iterator iterator = idle.iterator();
            while (iterator.hasNext()) {
                LifeCycle cycle = (LifeCycle) iterator.next();
                if (System.currentTimeMillis() - cycle.lastAccessTime() >= maxIdleTime
                        && maxIdleTime > 0 && openCount > 1) {
                    try {
                        if (!cycle.connection.getAutoCommit()) {
                            cycle.connection.commit();
                        }
                        cycle.connection.close();
                    } catch (SQLException sql) {
                        ServiceLogger.logError(sql, 3);
                    } finally {
                        iterator.remove();
                        openCount--;
                    }
                }
            }
        }

        /**
         * Wraps statements created through a connection proxy; each call first checks that proxy's
         * handler, so once the connection has been closed or released its statements refuse
         * further use, otherwise the call goes to the real statement.
         */
        private final class StatementInvocationHandler implements
                InvocationHandler {
            Object connectionProxy;
            Object statement;

            StatementInvocationHandler(Object connProxy, Object stmt) {
                connectionProxy = connProxy;
                statement = stmt;
            }

            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                ConnectionInvocationHandler ref = (ConnectionInvocationHandler) Proxy
                        .getInvocationHandler(connectionProxy);
                if (ref.connection == null) {
                    throw new SQLException("The connection is closed.");
                }
                try {
                    return method.invoke(statement, args);
                } catch (InvocationTargetException ie) {
                    // The statement's own exception is rethrown in place of the reflection
                    // wrapper.
                    throw ie.getTargetException();
                }
            }
        }

        /**
         * Holds the real connection behind one proxy; null means the proxy was closed or released,
         * and every further call then fails.
         */
        private final class ConnectionInvocationHandler implements
                InvocationHandler {
            Connection connection;

            ConnectionInvocationHandler(Connection conn) {
                connection = conn;
            }

            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                if (connection == null) {
                    throw new SQLException("The connection is closed.");
                }
                // close does not close the physical connection: it hands it back to the pool and
                // detaches this handler, so a second close throws.
                if ("close".equals(method.getName())) {
                    release(connection);
                    connection = null;
                    return null;
                }
                try {
                    // Statements are wrapped too so they can check whether this proxy is still
                    // open; all other calls go straight to the real connection.
                    if ("createStatement".equals(method.getName())) {
                        return Proxy
                                .newProxyInstance(
                                        Statement.class.getClassLoader(),
                                        statementInterfaces,
                                        new StatementInvocationHandler(proxy,
                                                method.invoke(connection, args)));
                    } else if ("prepareCall".equals(method.getName())) {
                        return Proxy
                                .newProxyInstance(
                                        CallableStatement.class.getClassLoader(),
                                        callableInterfaces,
                                        new StatementInvocationHandler(proxy,
                                                method.invoke(connection, args)));
                    } else if ("prepareStatement".equals(method.getName())) {
                        return Proxy
                                .newProxyInstance(
                                        PreparedStatement.class
                                                .getClassLoader(),
                                        preparedInterfaces,
                                        new StatementInvocationHandler(proxy,
                                                method.invoke(connection, args)));
                    } else {
                        return method.invoke(connection, args);
                    }
                } catch (InvocationTargetException ie) {
                    throw ie.getTargetException();
                }
            }

            /**
             * If the garbage collector finalizes a handler whose proxy was never closed, its
             * connection is returned to the pool here.
             */
            protected void finalize() throws Throwable {
                if (connection != null) {
                    release(connection);
                }
                super.finalize();
            }
        }
    }

    /**
     * Gets connections from a container data source found by JNDI name; it keeps no pool of its
     * own, and getConnector creates a new instance on each call.
     */
    private final class JNDIDataSource extends AbstractDBObject implements Connector {
        private Context context = null;
        private DataSource dataSource;
        private final String jndiPrefix = "java:comp/env/";
        /**
         * Field initializers run after the super constructor, so this reads the property once
         * super(properties) has run.
         */
        private String jndiName = getProperty("jndi-name");

        /**
         * Checks the name at construction: it is looked up as given, and if not found and lacking
         * the java: prefix it is retried under java:comp/env/, keeping the prefixed name for later
         * lookups, so jdbc/main becomes java:comp/env/jdbc/main. The object found is not kept;
         * connect looks it up again.
         */
        public JNDIDataSource(Properties properties) throws Exception {
            super(properties);
            if (jndiName != null) {
                context = new InitialContext();
                try {
                    context.lookup(jndiName);
                } catch (NameNotFoundException ninf) {
                    if (!jndiName.startsWith("java:")) {
                        jndiName = jndiPrefix + jndiName;
                        try {
                            context.lookup(jndiName);
                        } catch (NameNotFoundException ex) {
                            throw new Exception("Invalid jndi-name: " + jndiName);
                        }
                    }
                }
            } else {
                throw new Exception("jndi-name is null");
            }
        }

        /**
         * Looks the name up again and opens and closes one connection; a naming failure becomes an
         * SQLException.
         */
        public synchronized boolean testConnecting() throws SQLException {
            try {
                DataSource ds = (DataSource) context.lookup(jndiName);
                if (ds == null) {
                    return false;
                }
                Connection conn = ds.getConnection();
                try {
                    conn.getMetaData();
                } finally {
                    conn.close();
                }
                return true;
            } catch (NamingException ne) {
                throw new SQLException("Can not found DataSource " + jndiName);
            }
        }

        /**
         * Keeps the data source from the first successful lookup until disconnect clears it.
         */
        public synchronized void connect() throws SQLException {
            if (dataSource == null) {
                try {
                    dataSource = (DataSource) context.lookup(jndiName);
                    ServiceLogger.logDebug(4640004, this.jndiName,
                            4);
                } catch (NamingException ne) {
                    throw new SQLException(ne.getMessage());
                }
            }
        }

        public synchronized void disconnect() throws SQLException {
            dataSource = null;
        }

        /**
         * Credentials are passed only when both user and password are set; if either is missing
         * the data source's own defaults apply.
         */
        public synchronized Connection getConnection() throws SQLException {
            if (dataSource == null) {
                connect();
            }
            if (dataSource != null) {
                String user = getProperty("user");
                String password = getProperty("password");
                if (user == null || password == null) {
                    return dataSource.getConnection();
                }
                return dataSource.getConnection(user, password);
            }
            return null;
        }

        public synchronized Connection getConnection(long timeout)
                throws SQLException {
            // The login timeout applies only once the data source has been looked up. It is in
            // seconds, so the milliseconds are rounded up.
            if (dataSource != null) {
                // For example 1500 ms gives (1500 + 999) / 1000 = 2 seconds, and 0 gives 0.
                dataSource.setLoginTimeout((int) ((timeout + 999) / 1000));
            }
            return getConnection();
        }

        public void destroy() {
            try {
                disconnect();
            } catch (SQLException se) {
                ServiceLogger.logError(se, 3);
            }
        }
    }

    /*
     * Parses "jndi://[user:password@]name[#key=value,...]" or
     * "jdbc://[user:password@]url[#key=value,...]" into properties.
     */
    private Properties parseDatasource(String datasource, Properties parent) {
        // Works on a copy of the parent so the caller's properties stay unchanged; values parsed
        // from the string override the same keys taken from the parent.
        Properties properties = parent == null ? new Properties()
                : (Properties) parent.clone();
        if (datasource != null) {
		properties.setProperty("datasource",datasource);
		String tmpDatasource = null;
		int type = 0;
		
		if(datasource.startsWith("jndi://")){			
			tmpDatasource = datasource.substring("jndi://".length());
			type = 1;
		}else if(datasource.startsWith("jdbc://")){			
			tmpDatasource = datasource.substring("jdbc://".length());
			type = 2;			
		} 
		// The first @ splits off user:password; user info without a colon is dropped, leaving user
		// and password as inherited from the parent.
		int i = tmpDatasource.indexOf("@");
		if (i != -1) {
			String userInfo = tmpDatasource.substring(0, i);
			int j = userInfo.indexOf(":");
			if(j != -1){
				properties.setProperty("user", userInfo.substring(0, j));
				properties.setProperty("password", userInfo.substring(j + 1));
			}
			tmpDatasource = tmpDatasource.substring(i+1);
		}
		
		i = tmpDatasource.indexOf("#");
		if (i != -1) {
			switch(type){
			case 1:
				properties.setProperty("jndi-name", tmpDatasource.substring(0, i));
				break;
			case 2:
				properties.setProperty("url", tmpDatasource.substring(0, i));
			}			
			String param = tmpDatasource.substring(i+1);
			if(param != null && param.trim().length() > 0){
				StringTokenizer st = new StringTokenizer(param, ",", false);
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					int j = token.indexOf("=");
					if(j != -1){							
						properties.setProperty(token.substring(0, j).trim(), token.substring(j+1).trim());
					}
				}
			}
		}else{
			switch(type){
			case 1:
				properties.setProperty("jndi-name", tmpDatasource);
				break;
			case 2:
				properties.setProperty("url", tmpDatasource);
			}			
			
		}
        }
        return properties;
    }

    /**
     * Each proxy implements exactly the one JDBC interface that matches the object it wraps.
     */
    private static Class[] connectionInterfaces = { Connection.class };
    private static Class[] statementInterfaces = { Statement.class };
    private static Class[] preparedInterfaces = { PreparedStatement.class };
    private static Class[] callableInterfaces = { CallableStatement.class };

    /**
     * Builds the pool key from six settings, missing ones as empty text; url U with user A alone
     * gives U#user=A,password=,driver=,schema=,tablespace=. Settings such as classpath or
     * max-pooled are not in the key, so properties that differ only in those share the pool
     * created first.
     */
    private static String buildKey(Properties properties) {
        String ret = null;
        // One static buffer is reused, so key building is serialized on it; toString copies the
        // result out before the lock is released.
        synchronized (keyBuffer) {
            keyBuffer.delete(0, keyBuffer.length());
            keyBuffer.append(properties.getProperty("url", "")).append("#");
            keyBuffer.append("user=").append(properties.getProperty("user", ""));
            keyBuffer.append(",password=").append(
                    properties.getProperty("password", ""));
            keyBuffer.append(",driver=").append(
                    properties.getProperty("driver", ""));
            keyBuffer.append(",schema=").append(
                    properties.getProperty("schema", ""));
            keyBuffer.append(",tablespace=").append(
                    properties.getProperty("tablespace", ""));
            ret = keyBuffer.toString();
        }
        return ret;
    }

    private static StringBuffer keyBuffer = new StringBuffer();
}
