/*
 * Holds the monitor server's configuration and its link to the admin report server, all in static
 * state shared by every caller. Settings merge into one ExProperties table from the
 * server.properties file, caller-supplied properties or system properties. Getters fill in and
 * store missing defaults, and the setters write the whole table back to the file. initMon is the
 * entry point: it configures, starts RMI, waits for the admin RemoteMonitorService, starts the
 * HTTP monitor server, registers the monitor's web entry with the admin and can start JMX. check()
 * prepares the home path, MIME table and web root before configure runs.
 */
package jet.server.monitor.jrmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import jet.JSRuntimeException;
import jet.cs.CSUtil;
import jet.cs.ExProperties;
import jet.cs.util.APIUtil;
import jet.server.intf.jrs.RemoteMonitorService;
import jet.server.log.ServiceLogger;
import jet.server.monitor.api.UserSession;
import jet.server.monitor.api.http.HttpMonitorServer;
import jet.server.monitor.jmx.utils.MBeanFactory;
import jet.server.monitor.jrmon.http.JRHttpMonitorServer;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.util.CreateDefExProperties;
import jet.server.util.MIMETypeTable;

/**
 * Static-only holder; every field is class-wide, so all callers share the one configuration and
 * the one admin connection.
 */
public class MonitorEnv
{
    /**
     * Keys naming monitor categories; each one is a plain string constant.
     */
    public final static String ALL_MONITOR = "monitor.all";
    public final static String TASK_MONITOR = "monitor.task";
    public final static String USER_MONITOR = "monitor.user";
    public final static String CLUSTER_MONITOR = "monitor.cluster";
    public final static String DATABASE_MONITOR = "monitor.database";
    public final static String ADHOC_MONITOR = "monitor.adhoc";

    /**
     * Property keys read from or written into monitorProperties; SERVER_PROPERTY is also read as a
     * system property by getServPropName.
     */
    public final static String SERVLET_PROPERTY = "servlet.property";
    public final static String SERVER_PROPERTY = "server.property";
    public final static String MONITOR_SERVER = "monitor.report.server";
    public final static String MONITOR_CLUSTER = "monitor.cluster.server";
    public final static String WEB_ROOT = "web.root";
    public final static String MONITOR_SERVICE_PORT = "monitor.service.port";
    public final static String MONITOR_HOMEPAGE = "monitor.homepage";
    public final static String MONITOR_HOME = "monitor.home";
    public final static String INSTALL_ROOT = "monitor.install.root";
    public final static String MONITOR_RMI_PORT = "monitor.rmi.port";
    public final static int DEFAULT_MONITOR_RMI_PORT = 1248;    // JREntServer Monitor service port number

    public final static int DEFAULT_MONITOR_SERVICE_PORT = 8848;   // JREntServer Monitor servlet port number

    /**
     * The standalone admin server's hostname.
     */
    public final static String ADMIN_SERVER_HOST = "admin.server.host";
    /**
     * The standalone admin server's rmi port.
     */
    public final static String ADMIN_SERVER_PORT = "admin.server.port";
    public final static String CLUSTER_MEMBERS = "cluster.Members";

    public final static String MONITOR_REFRESH_INTERVAL = "monitor.refresh.interval";
    public final static String MONITOR_MAX_REPORT_SAVE_NUMBER = "monitor.max.report.save.number";
    public final static String MONITOR_MAX_REPORT_SAVE_TIME = "monitor.max.report.save.time";

    /**
     * Tells if monitoring JMX features will be started.
     * If starts with true, JMX Monitoring and MXBeans are registered.
     * Default value is {@value DEFAULT_STARTUP_JMX_MONITORING}.
     */
    public final static String STARTUP_MONITORING_JMX_FEATURES = "monitor.jmx.startup";
    public final static boolean DEFAULT_STARTUP_JMX_MONITORING = false;
    /**
     * Taken from the properties by configure; initMon registers the MBeans only when this is true.
     */
    private static boolean jmxStartup = DEFAULT_STARTUP_JMX_MONITORING;

    /**
     * Tells if HTML Adaptor for JMX to monitoring will be started.
     * If starts with true, HTML Adaptor is started at the port configured by {@link #JMX_HTMLADAPTOR_PORT}.
     * Default value is {@link #DEFAULT_STARTUP_JMX_ADAPTOR}
     */
    public final static String STARTUP_MONITOR_JMX_ADAPTOR = "monitor.jmx.htmladaptor.startup";
    public final static boolean DEFAULT_STARTUP_JMX_ADAPTOR = true;
    /**
     * Read again only when jmxStartup is true; otherwise it keeps this literal, which matches
     * DEFAULT_STARTUP_JMX_ADAPTOR.
     */
    private static boolean htmlAdaptorStartup = true;

    /**
     * HTML Adaptor for JMX HTML monitoring service port. Default value is: {@value DEFAULT_JMX_HTMLADAPTOR_PORT}
     */
    public final static String JMX_HTMLADAPTOR_PORT = "monitor.jmx.htmladaptor.port";
    public final static int DEFAULT_JMX_HTMLADAPTOR_PORT = 8849;
    /**
     * Port handed to startHtmlAdaptorServer; configure overrides it only when JMX startup is on.
     */
    private static int htmlAdaptorPort = DEFAULT_JMX_HTMLADAPTOR_PORT;

    /** 10s */
    public static final int DEFAULT_REFRESH_INTERVAL = 10000;
    public static final int DEFAULT_MAX_REPORT_SAVE_NUMBER = 2000;
    public static final int DEFAULT_MAX_REPORT_SAVE_TIME = 5;
    public final static String AUTH_SCHEME_BASIC = "Basic";
    public final static String AUTH_SCHEME_DIGEST = "Digest";

    public final static String IS_INTERNAL_SERVER = "isInternalServer";

    private final static String monitorCounterName = "MonitorCounter";
    /**
     * Set by configure from monitor.rmi.port, falling back to 1248 when the value is missing or
     * unparsable, then passed to RemoteObjectFactory.init.
     */
    private static int monitorRmiPort = DEFAULT_MONITOR_RMI_PORT;

    public final static String SVRPROP_HTTP_OUTPUT_ENCODING = "server.http.output_encoding";
    public final static String PROP_OUTPUT_ENCODING = "output_encoding";
    /**
     * Stays null unless the resolved encoding name passes the getBytes test in getOutputEncoding;
     * outputEncodingResolved keeps that resolution to a single run.
     */
    private static String outputEncoding = null;
    private static boolean outputEncodingResolved = false;

    /**
     * Cached install directory, always with a trailing separator once set; getHomePath and
     * checkHomePath both fill it from monitor.home, then monitor.install.root.
     */
    private static String homePath = null;
    private static String webRoot = null;
    /**
     * monitorInitialized and starting together stop initMon from running twice. starting covers
     * the window spent waiting for the admin before the HTTP server exists.
     */
    private static boolean monitorInitialized = false;
    /**
     * Created only by initMon. getUser and restartMonitorServer use it directly, so they need
     * initMon to have run.
     */
    private static HttpMonitorServer httpMonitorServer = null;
    /**
     * The single shared settings table; the static block makes it non-null from class load, and
     * setProperties can swap it.
     */
    private static ExProperties monitorProperties = null;
    /**
     * Nothing in this class assigns it, so isJspEnable returns true.
     */
    private static boolean jspEnable = true;
    /**
     * Guards configure so the file merge and default writes happen once until
     * shutdownMonitorServer clears it.
     */
    private static boolean propertiesLoaded = false;

    public static final int DEFAULT_ADMIN_PORT = 1129;

    /**
     * Host and port of the admin RMI registry. getAdminAddress fills them, using null and -1 as
     * "not read yet", and the setters can override them.
     */
    private static String adminAddress = null;   //admin server host
    private static int adminPort = -1;  //admin server port
    /**
     * Cached remote admin service. It is null until a lookup succeeds, and almost every admin call
     * checks it first.
     */
    private static RemoteMonitorService adminService = null;
    /**
     * Makes check() run once per process.
     */
    private static boolean checked = false;

    private static MIMETypeTable mimeTypeTable = null;

    /**
     * Set by initMon from the isInternalServer system property. It decides between throwing and
     * exiting in getHomePath, between a bounded and an endless wait in initMon, and whether
     * registerWithAdmin may invent a default URL.
     */
    private static boolean internalServer = false;

    /**
     * True while initMon waits for the admin. A call to getHttpMonitorServer made during that wait
     * returns at once instead of starting a second init.
     */
    private static boolean starting = false;

    public static final String MONITOR_ISWAITFORADMIN = "monitor.server.is_wait_for_admin";
    public static final boolean DEFAULT_ISWAITFORADMIN = true;

    public static final boolean ADHOC_MONITOR_ENABLE = false;


    /**
     * URL registered with the admin. The empty string means "not resolved yet", and
     * registerWithAdmin then derives it from properties.
     */
    private static String monitorWebEntry = "";

    /**
     * Property keys for the show-last-login/logout-time flags, whose defaults are true and false.
     */
    private static String loginTimeKey = "last.user.login.time";
    private static String logoutTimeKey = "last.user.logout.time";

    /**
     * Gives monitorProperties a usable table before any static method runs, so getters such as
     * getAdminAddress work even before initMon.
     */
    static
    {
        monitorProperties = new CreateDefExProperties(true);
    }

    /**
     * Checks if this monitor server is started as  an internal standalone HTTP Reporting server.
     * @return boolean is internal server or not
     */
    public static boolean isInternalHttpServer()
    {
        // The value set by the last initMon call; false before initMon runs.
        return internalServer;
    }

    /**
     * Gets the connection to the RemoteMonitorService Admin service.
     * If no connection is cached yet, this method tries to look it up.
     *
     * @return RemoteMonitorService, or null if the lookup failed
     */
    public static RemoteMonitorService getAdminRemoteMonitorService()
    {
        // Looks up only while nothing is cached, so a failing host is retried on every call. Once
        // found, the service is reused even if it later dies, until findAdminServerAgain or
        // setAdminRemoteMonService replaces it.
        if(adminService == null )
        {
            try
            {
                // Uses adminAddress and adminPort as cached by getAdminAddress (configure calls
                // it). If they are still unset, the lookup runs with null and -1.
                adminService = (RemoteMonitorService) RemoteObjectFactory.getRemoteObject(
                        adminAddress, adminPort, getRemoteMonitorServiceName());
            }
            catch(Exception e)
            {
                ServiceLogger.logError(2660219, 
                    new Object[]{adminAddress, String.valueOf(adminPort), e.getMessage()}, 2);
                ServiceLogger.logError(e);
            }
        }

        return adminService;
    }

    /**
     * Order matters: properties are merged, then internalServer is set, because configure reaches
     * getHomePath, whose failure branch depends on internalServer. RMI must be up before the admin
     * lookup, and the HTTP server must exist before registration and JMX.
     */
    public static void initMon(ExProperties props)
    {
        // Returns at once both after a finished start and during a wait for the admin, which
        // covers re-entry through getHttpMonitorServer.
        if (monitorInitialized || starting)
            return;

        if (props != null && props.size() > 0)
            monitorProperties.merge(props);
        // System properties are copied in only when neither the caller nor earlier setup supplied
        // anything; once configure merges server.properties, the file's keys override same-named
        // entries.
        if (monitorProperties.size() == 0)
        {
            Properties p = System.getProperties();
            String key = null;
            for(Enumeration enumerator = p.keys(); enumerator.hasMoreElements();)
            {
                key = (String)enumerator.nextElement();
                monitorProperties.setProperty(key, p.getProperty(key));
            }
        }

        // Only the exact lowercase "true" turns internal mode on; "TRUE" or any other value turns
        // it off.
        String value = System.getProperty(IS_INTERNAL_SERVER);
        if( value != null && value.equals("true"))
            internalServer = true;
        else
            internalServer = false;

        configure();

        // start rmi.
        RemoteObjectFactory.setIsMonitorServer(true);
        RemoteObjectFactory.init(getMonitorServerRMIPort(), getHomePath());

        // With no admin yet, starting is set so re-entrant calls bail out while this thread
        // sleeps.
        if(getAdminRemoteMonitorService() == null )
        {
            System.out.println("JReport Server has not been started. Please start it before launching JReport Server Monitor.");
            starting = true;

            if(internalServer)
            {
                // give some time to the Admin service.
                // wait 1 minutes for the admin to connect
                System.out.println("JReport Server Monitor will try 10 times to look for Standalone Admin Server...");
                boolean dumped = false;
                // Internal mode makes 10 attempts with a 6000 ms sleep before each, so about a
                // minute passes before giving up; an interruption just moves to the next attempt.
                for (int i= 1; i <= 10; i++)
                {
                    try
                    {
                        Thread.sleep(6000);
                        System.out.print("Attempt " + i + ".\r");
                        if (getAdminRemoteMonitorService() != null)
                            break;
                    }
                    catch (InterruptedException e) { }
                    catch(Exception e)
                    {
                        // Only the first non-interrupt failure is logged, so repeated lookup
                        // errors do not flood the log.
                        if (!dumped)
                        {
                            dumped = true;
                            ServiceLogger.logError(e);
                        }
                    }
                }
                // The process exits only when the admin is still missing and
                // monitor.server.is_wait_for_admin is false. With the default true it carries on,
                // starts the HTTP server and waits below.
                if(adminService == null && !isWaitForAdmin())
                {
                    System.out.println("JReport Server Monitor can't connect to JReport Server [" + adminAddress + ":" + adminPort + "]\n"
                    + "Please make sure that JReport Server has been started and is set up properly. Then, try again.\n"
                    + "You can also set up 'monitor.server.is_wait_for_admin=true' in the file server.properties to enable JReport Server Monitor to wait until JREntServer has been started.");
                    System.exit(1);
                }
            }
            else
            {
                // Outside internal mode the thread blocks here with no limit, polling every 10 s,
                // so the HTTP server never starts until an admin answers.
                while (getAdminRemoteMonitorService() == null)
                {
                    try     { Thread.sleep(10000); }
                    catch (InterruptedException e) {  }
                    System.out.print("JReport Server Monitor is trying to look for Admin Server or Standalone Server...\r");
                }
            }
        }

        // The HTTP server gets the fully merged monitorProperties, including defaults that
        // configure wrote back.
        httpMonitorServer = new JRHttpMonitorServer();
        httpMonitorServer.init(monitorProperties);
        httpMonitorServer.start();
        starting = false;
        monitorInitialized = true;

        // Reached only from the internal-mode path with waiting allowed. The HTTP server is
        // already serving while this loop polls every 6 s with no limit.
        if(adminService == null )
        {
            System.out.println("JReport Server Monitor can't connect to JReport Server [" + adminAddress + ":" +adminPort+"]\n"
                + "JReport Server Monitor will wait until JReport Server starts.\n");

            while (getAdminRemoteMonitorService() == null)
            {
                try     { Thread.sleep(6000); }
                catch (InterruptedException e) {  }
            }

        }

        System.out.println("JReport Server Monitor has successfully connected to JReport Server [" + adminAddress + ":" +adminPort+"]");
        // admin service is ready, register the web entry of the monitor into the admin service
        registerWithAdmin();

        // start JMX services.
        if (jmxStartup)
        {
            // MBeans are registered before the HTML adaptor starts, so the adaptor has beans to
            // show.
            MBeanFactory.getInstance().registerAllMBeans();

            if (htmlAdaptorStartup)
                MBeanFactory.getInstance().startHtmlAdaptorServer(htmlAdaptorPort);
        }

        // make sure the server.properties exist.
        savePropToFile();
    }

    /**
     * Merges the server.properties file, then reads each setting and writes the effective value
     * back into the table. That way savePropToFile persists defaults such as the RMI port and the
     * JMX flags. It also caches the admin address and output encoding.
     */
    private static void configure()
    {
        if (propertiesLoaded)
            return;

        // File values are merged on top of whatever is already in the table.
        monitorProperties.merge(getServerProperties());
        // getHomePath already ends with a separator, so this yields e.g. "<home>/bin".
        monitorProperties.setProperty("monitor.server.bin.path", getHomePath() + "bin");
        // Error logging is initialised only after the file merge, so file-defined log settings
        // take effect.
        ServiceLogger.initErrorLog(monitorProperties);

        // Example: a missing or non-numeric monitor.rmi.port gives 1248, which is then stored back
        // as the property.
        monitorRmiPort = CSUtil.parseInt(monitorProperties.getProperty(MONITOR_RMI_PORT), DEFAULT_MONITOR_RMI_PORT);
        monitorProperties.setProperty(MONITOR_RMI_PORT, monitorRmiPort);
        monitorProperties.setProperty(SERVER_PROPERTY, getServPropName());

        // webRoot is set only by check() or setWebPath before this runs. Only a trailing backslash
        // is removed; a trailing "/" is kept in the stored value.
        if(webRoot != null)
        {
            if (webRoot.endsWith("\\"))
                monitorProperties.setProperty(WEB_ROOT, webRoot.substring(0,webRoot.length() - 1));
            else
                monitorProperties.setProperty(WEB_ROOT, webRoot);
        }

        // Ensures the key exists. registerWithAdmin then sees an empty value and moves on to the
        // system property.
        if (monitorProperties.getProperty(MONITOR_HOMEPAGE) == null)
            monitorProperties.setProperty(MONITOR_HOMEPAGE, "");

        // get JMX Monitoring properties
        jmxStartup = monitorProperties.getProperty(STARTUP_MONITORING_JMX_FEATURES, DEFAULT_STARTUP_JMX_MONITORING);
        monitorProperties.setProperty(STARTUP_MONITORING_JMX_FEATURES, jmxStartup);
        if (jmxStartup)
        {
            htmlAdaptorStartup = monitorProperties.getProperty(STARTUP_MONITOR_JMX_ADAPTOR, DEFAULT_STARTUP_JMX_ADAPTOR);
            monitorProperties.setProperty(STARTUP_MONITOR_JMX_ADAPTOR, htmlAdaptorStartup);
            htmlAdaptorPort = monitorProperties.getProperty(JMX_HTMLADAPTOR_PORT, DEFAULT_JMX_HTMLADAPTOR_PORT);
            monitorProperties.setProperty(JMX_HTMLADAPTOR_PORT, htmlAdaptorPort);
        }

        // Called for its side effect of filling adminAddress and adminPort, which later lookups
        // and messages use.
        getAdminAddress();  //cache admin server host and port
        getOutputEncoding();    // cache and log output encoding
        propertiesLoaded = true;
    }

    public static HttpMonitorServer getHttpMonitorServer()
    {
        // Builds the server on first use. During a pending initMon wait, initMon returns early and
        // this still gives null.
        if(httpMonitorServer == null)
            initMon(monitorProperties);
        return httpMonitorServer;
    }

    /**
     * Needs initMon to have created the server; it reuses the current properties table.
     */
    public static void restartMonitorServer()
    {
        httpMonitorServer.restart(monitorProperties);
    }

    /**
     * Clearing these two flags lets initMon and configure run in full again. httpMonitorServer,
     * adminService and checked are kept, so getHttpMonitorServer will hand back the shut-down
     * instance rather than re-initialise.
     */
    public static void shutdownMonitorServer()
    {
        monitorInitialized = false;
        propertiesLoaded = false;
        RemoteObjectFactory.quit();
        httpMonitorServer.shutdown();
    }

    /**
     * Null when no admin is cached or the remote call fails; unlike isAdminUser, there is no
     * retry.
     */
    public static String getPassword(String user, String realm)
    {
        String password = null;
        try
        {
            if(adminService != null)
                password = adminService.getPassword(user,realm);
        }
        catch (Exception e)
        {
            ServiceLogger.logError(3660011, new Object[]{adminAddress, String.valueOf(adminPort)}, 3);
        }
        return password;
    }

    /**
     * False when not connected, when the remote call fails and no new admin service is found, or
     * when the user is not an admin; a refused user's name is logged.
     */
    public static boolean isAdminUser(String encoding, String user, String password)
    {
        try
        {
            if(adminService == null)
                return false;

            boolean isAdmin =adminService.isAdminUser(encoding, user, password);

            if(isAdmin == false)
                ServiceLogger.logError("Only admin user can login JReport Server Monitor! user: " + user, 3);
            return isAdmin;
        }
        catch (Exception e)
        {
            System.err.print("Admin Server is closed now!\r");
            ServiceLogger.logError(3660006, new Object[]{adminAddress, String.valueOf(adminPort)}, 3);
            // A report server started again answers through its new service, asked once.
            return findAdminServerAgain() && isAdminUser(encoding, user, password);
        }
    }

    /**
     * Null both when not connected and when the remote call fails; the failure is logged only.
     */
    public static String getActiveRealm()
    {
        String realm = null;
        try
        {
            if(adminService != null)
                realm = adminService.getActiveRealm();
        }
        catch (Exception e)
        {
            ServiceLogger.logError(3660012, new Object[]{adminAddress, String.valueOf(adminPort)}, 3);
        }
        return realm;
    }

    /**
     * Example: with -Dserver.property=my.properties the result is "<home>bin/my.properties". A
     * value containing a separator is taken as a full path, and no value gives
     * "<home>bin/server.properties".
     */
    public static String getServPropName()
    {
        String propName = System.getProperty(SERVER_PROPERTY);

        if(propName == null)
            propName = getHomePath() + "bin" + File.separator + "server.properties";
        else if(propName.indexOf(File.separator) == -1)
            propName = getHomePath() + "bin" + File.separator + propName;

        return propName;
    }

    public static String getWebPath()
    {
        return webRoot;
    }

    /**
     * The path is ignored unless it is an existing directory; when accepted it gets a trailing
     * separator.
     */
    public static void setWebPath(String path)
    {
        File webRootFile = new File(path);
        if (webRootFile.isDirectory() && webRootFile.exists())
        {
            webRoot = path;
            if(!webRoot.endsWith(File.separator))
                webRoot = webRoot + File.separator;
        }
    }

    /**
     * Resolves and caches the home once. With no home, internal mode logs and exits the JVM, and
     * other modes throw JSRuntimeException; check() avoids both via checkHomePath.
     */
    public static String getHomePath()
    {
        if(homePath == null)
        {
            homePath = System.getProperty(MONITOR_HOME);

            if(homePath == null)
                homePath = System.getProperty(INSTALL_ROOT);
        }

        if(homePath == null)
        {
            System.err.println("Monitor properties have not been defined, please try with \"java -Dmonitor.home=path\"");
            if(!isInternalHttpServer())
                throw new JSRuntimeException(600028);
            else
            {
                ServiceLogger.logError(3660013, 3);
                System.exit(1);
            }
        }
        else if(!homePath.endsWith(File.separator))
            homePath = homePath + File.separator;

        return homePath;
    }

    /**
     * Fills host and port only when they are still unset, writes chosen defaults into the table,
     * and returns "host:port" for messages.
     */
    public static String getAdminAddress()
    {
        if(adminAddress == null)
        {
            adminAddress = monitorProperties.getProperty(ADMIN_SERVER_HOST);
            if(adminAddress == null)
            {
                // The warning text says localhost, but the value stored is the local host's
                // numeric address from getMonitorServerHostName.
                adminAddress = getMonitorServerHostName();
                monitorProperties.setProperty(ADMIN_SERVER_HOST, adminAddress);
                System.err.println("Warning: Admin host properties have not been set! \n"
                + "\tJReport Server Monitor will use the default value 'localhost' to lookup Admin Server.");
                if(ServiceLogger.isLoggable(2, 3))
                    ServiceLogger.logError(3660014, 3);
            }
            else if(adminAddress.equalsIgnoreCase("localhost"))
            {
                adminAddress = getMonitorServerHostName();
                monitorProperties.setProperty(ADMIN_SERVER_HOST, adminAddress);
            }
        }
        if(adminPort == -1)
        {
            // -1 marks a missing port. Example: no admin.server.port gives 1129, and that value is
            // stored back.
            adminPort = monitorProperties.getProperty(ADMIN_SERVER_PORT, -1);
            if(adminPort == -1)
            {
                adminPort = DEFAULT_ADMIN_PORT;
                monitorProperties.setProperty(ADMIN_SERVER_PORT, adminPort);
                System.err.println("Warning: Admin RMI port properties have not been set! \n"
                + "\tJReport Server Monitor will use the default value '1129' to lookup Admin Server.");
                if(ServiceLogger.isLoggable(2, 3))
                    ServiceLogger.logError(3660015, 3);
            }
        }
        return adminAddress + ":" + adminPort;
    }

    public static String getAdminHost()
    {
        return adminAddress;
    }

    public static int getAdminPort()
    {
        return adminPort;
    }

    /**
     * These setters bypass getAdminAddress, so a value set here is kept instead of being read from
     * properties, and adminService is not re-looked-up.
     */
    public static void setAdminHost(String admHost)
    {
        adminAddress = admHost;
    }

    public static void setAdminPort(int admPort)
    {
        adminPort = admPort;
    }

    /**
     * Overwrites the server.properties file with every entry of monitorProperties, including
     * defaults that configure and the getters added. Values are written as plain key=value lines,
     * with keys ordered by APIUtil.sortAsCol. Failures are logged, and the stream is closed in the
     * finally block.
     */
    public static void savePropToFile()
    {
        String staticPropName = getServPropName();

        PrintStream ps = null;
        try
        {
            ps = new PrintStream(new FileOutputStream(staticPropName));

            Vector keys = new Vector();
            for (Enumeration e = monitorProperties.keys(); e.hasMoreElements(); )
                keys.addElement(e.nextElement());

            Vector mkeys = APIUtil.sortAsCol(keys, null, true);

            String key = null;
            int tot = mkeys.size();

            for (int i = 0; i < tot; i++)
            {
                key = (String)mkeys.elementAt(i);
                ps.println(key + "=" + monitorProperties.getProperty(key));
            }
        }
        catch(Exception e)
        {
            ServiceLogger.logError(3660016, 3);
            ServiceLogger.logError(e);
        }
        finally
        {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Replaces the shared table outright; configure and the getters then read from the new object.
     */
    public static void setProperties(ExProperties monitorProps)
    {
        monitorProperties = monitorProps;
    }

    public static ExProperties getProperties()
    {
        return monitorProperties;
    }

    /**
     * A missing key stores 10000 and returns it. A value that is not a decimal int makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int getDefaultRefreshInterval()
    {
        String interval = monitorProperties.getProperty(MONITOR_REFRESH_INTERVAL);
        if (interval != null)
            return Integer.parseInt(interval) ;

        monitorProperties.setProperty(MONITOR_REFRESH_INTERVAL, DEFAULT_REFRESH_INTERVAL);
        return DEFAULT_REFRESH_INTERVAL;
    }

    public static void setDefaultRefreshInterval(int refreshInterval)
    {
        // The default minimum value is 1 s.
        if (refreshInterval < 1000)
        {
            System.err.println("Please set default refresh interval value >= 1000 ms!");
            refreshInterval = 1000;
        }

        try
        {
            monitorProperties.setProperty(MONITOR_REFRESH_INTERVAL, String.valueOf(refreshInterval));
            savePropToFile();
        }
        catch (Exception e)
        {
            ServiceLogger.logError(e);
        }
    }

    /**
     * Same pattern as the refresh interval: a missing key stores and returns 2000, and a
     * non-numeric value throws NumberFormatException.
     */
    public static int getMaxNumberSaveReport()
    {
        String maxNumberSaveReport = monitorProperties.getProperty(MONITOR_MAX_REPORT_SAVE_NUMBER);
        if (maxNumberSaveReport != null)
            return Integer.parseInt(maxNumberSaveReport) ;

        monitorProperties.setProperty(MONITOR_MAX_REPORT_SAVE_NUMBER, DEFAULT_MAX_REPORT_SAVE_NUMBER);
        return DEFAULT_MAX_REPORT_SAVE_NUMBER;
    }

    public static void setMaxNumberSaveReport(int maxNumberReport)
    {
        // Zero or negative inputs are stored as 0, which the message calls unlimited. Example: -5
        // becomes 0.
        if (maxNumberReport <= 0)
        {
            System.err.println("You set max report save number <= 0, it will be unlimited value!");
            maxNumberReport = 0;
        }

        try
        {
            monitorProperties.setProperty(MONITOR_MAX_REPORT_SAVE_NUMBER, String.valueOf(maxNumberReport));
            savePropToFile();
        }
        catch (Exception e)
        {
            ServiceLogger.logError(e);
        }
    }

    /**
     * A missing key stores and returns 5; a non-numeric value throws NumberFormatException.
     */
    public static int getMaxTimeSaveReport()
    {
        String maxTimeSaveReport = monitorProperties.getProperty(MONITOR_MAX_REPORT_SAVE_TIME);
        if (maxTimeSaveReport != null)
            return Integer.parseInt(maxTimeSaveReport) ;

        monitorProperties.setProperty(MONITOR_MAX_REPORT_SAVE_TIME, DEFAULT_MAX_REPORT_SAVE_TIME);
        return DEFAULT_MAX_REPORT_SAVE_TIME;
    }

    public static void setMaxTimeSaveReport(int maxTimeReport)
    {
        // Same rule as the save-number setter: values at or below zero become 0.
        if (maxTimeReport <= 0)
        {
            System.err.println("You set max report save time <= 0, it will be unlimited value!");
            maxTimeReport = 0;
        }

        try
        {
            monitorProperties.setProperty(MONITOR_MAX_REPORT_SAVE_TIME, String.valueOf(maxTimeReport));
            savePropToFile();
        }
        catch (Exception e)
        {
            ServiceLogger.logError(e);
        }
    }

    /**
     * Always returns a non-null table. An empty file is created when none exists, so a fresh
     * install yields an empty table, and read errors are logged, leaving whatever was loaded.
     */
    public static ExProperties getServerProperties()
    {
        ExProperties props = new ExProperties();
        try
        {
            String fn = getServPropName();
            File propertiesFile = new File(fn);
            if (!propertiesFile.exists())
                propertiesFile.createNewFile();
            InputStream in = new FileInputStream(propertiesFile);
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            ServiceLogger.logError(3660017, 3);
            ServiceLogger.logError(e);
        }
        catch (IOException e)
        {
            ServiceLogger.logError(3660018, 3);
            ServiceLogger.logError(e);
        }
        return props;
    }

    public static boolean isJspEnable()
    {
        return jspEnable;
    }

    /**
     * Returns the local host's address in numeric text form, or the literal "localhost" when that
     * cannot be resolved.
     */
    public static String getMonitorServerHostName()
    {
        String host = null;
        try
        {
            host = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            host = "localhost";
            ServiceLogger.logError(e);
        }

        return  host;
    }

    public static int getMonitorServerRMIPort()
    {
        return monitorRmiPort;
    }

    /**
     * Get the current used user ID from the session manager
     *  @param request httpservletrequest
     * @return user id
     */
    public static String getUser(HttpServletRequest request)
    {
        // Needs httpMonitorServer set by initMon; gives "" when there is no session or the session
        // has no user ID.
        String user = null;
        UserSession us = httpMonitorServer.getHttpUserSessionManager().getUserSession(request);
        if (us != null)
            user = us.getUserID();
        return user == null? "" : user;
    }

    public static String encodeEsc(String text, boolean isEscSlash)
    {
        return CSUtil.replWithEsc(text, isEscSlash);
    }

    public static String encodeEsc(String text)
    {
        return CSUtil.replWithEsc(text);
    }

    public static MIMETypeTable getMimeTypeTable()
    {
        return mimeTypeTable;
    }

    /**
     * Reads <home>bin/content-type.properties. It uses homePath directly, so check() calls
     * checkHomePath before this.
     */
    private static void loadMimeTypeTable()
    {
        String name = homePath + "bin" + File.separator + "content-type.properties";
        FileInputStream inFile = null;
        FileOutputStream outFile = null;

        try
        {
            try
            {
                inFile = new FileInputStream(name);
                mimeTypeTable = new MIMETypeTable(inFile);

            }
            catch(FileNotFoundException e) //If the file does't exist, use default one.
            {
                // When the file is missing, the default table is used and written out, so the next
                // start finds the file.
                mimeTypeTable = MIMETypeTable.getDefaultMIMETypeTable();

                try
                {
                    outFile = new FileOutputStream(name);
                    mimeTypeTable.save(outFile);
                }
                catch (IOException ex)
                {
                    ServiceLogger.logError(ex);
                }

                if (outFile != null)
                    outFile.close();
            }
            catch(IOException e)
            {
                System.err.println( "Failed on loading content-type file " + name + ". Default mime type table will be created.");
                ServiceLogger.logError(3660019, name, 2);
                mimeTypeTable = MIMETypeTable.getDefaultMIMETypeTable();
            }

            // inFile is non-null only after a successful open; a close failure reaches the outer
            // catch and is logged.
            if (inFile != null)
                inFile.close();
        }
        catch (IOException e)
        {
            ServiceLogger.logError(e);
        }
    }

    /**
     * Same lookup as getHomePath, but it reports a missing home as a message string instead of
     * throwing or exiting; null means the home path is set.
     */
    private static String checkHomePath()
    {
        if(homePath == null)
        {
            homePath = System.getProperty(MONITOR_HOME);

            if(homePath == null)
                homePath = System.getProperty(INSTALL_ROOT);
        }

        if(homePath == null)
            return "monitor properties have not been defined, please try with \"java -Dmonitor.home=path\"";
        else if(!homePath.endsWith(File.separator))
            homePath = homePath + File.separator;

        return null;
    }

    /**
     * Must run before configure when a web root or MIME table is needed. It sets webRoot first, so
     * configure can copy it into the web.root property.
     */
    public static void check()
    {
        if (checked)
            return;

        String errorInfo = checkHomePath();
        if(errorInfo != null)
        {
            System.err.println(errorInfo);
            throw new JSRuntimeException(errorInfo);
        }

        loadMimeTypeTable();

        if(webRoot == null && homePath != null)
        {
            // A web.root system property is used only if it names an existing directory. It is
            // made absolute and given a trailing separator; otherwise the root falls back to
            // <home>public_html/.
            String tmpWebRoot = System.getProperty(WEB_ROOT);
            if(tmpWebRoot != null)
            {
                File webRootFile = new File(tmpWebRoot);
                if (webRootFile.isDirectory() && webRootFile.exists())
                {
                    webRoot = webRootFile.getAbsolutePath();
                    if(!webRoot.endsWith(File.separator))
                        webRoot = webRoot + File.separator;
                }
            }

            if(webRoot == null)
                webRoot = homePath + "public_html" + File.separator;
        }

        configure();
        checked = true;
    }

    public static String getRemoteMonitorServiceName()
    {
        return "RemoteMonitorService";
    }

    public static String getMonitorCounterName()
    {
        return monitorCounterName;
    }

    /**
     * Resolves once: the server.http.output_encoding property first, then the output_encoding
     * system property when that is null or blank. A name is kept only if String.getBytes accepts
     * it, so an unsupported name leaves outputEncoding null.
     */
    public static String getOutputEncoding()
    {
        if (!outputEncodingResolved)
        {
            //  if the configured encoding is empty then fall back to the System property
            String enc = null;
            try
            {
                enc = monitorProperties.getProperty(SVRPROP_HTTP_OUTPUT_ENCODING, "");
                if (enc == null)
                    monitorProperties.setProperty(SVRPROP_HTTP_OUTPUT_ENCODING, "");
                // Set inside the try, so a failure thrown before this line leaves resolution open
                // for the next call.
                outputEncodingResolved = true;
                if (enc == null || enc.trim().length() == 0)
                    enc = System.getProperty(PROP_OUTPUT_ENCODING);
            }
            catch(Throwable e)
            {
                ServiceLogger.logError(e);
            }

            if (enc != null && enc.length() > 0)
            {
                try
                {
                    "a".getBytes(enc);
                    outputEncoding = enc;
                }
                catch(Throwable e)
                {
                    ServiceLogger.logError(e);
                }
            }

            if (ServiceLogger.isLoggable(4, 6))
                ServiceLogger.logDebug(6660020, new Object[]{SVRPROP_HTTP_OUTPUT_ENCODING, outputEncoding}, 6);
        }
        return outputEncoding;
    }

    /**
     * Whether the administrative server is started.
     *
     * @return    True if the administrative server is started.
     */
    public static boolean isAdminServerStarted()
    {
        // Goes through getHttpMonitorServer, so calling this before initMon can trigger the full
        // initialisation.
        return getHttpMonitorServer().isStarting(adminAddress, adminPort);
    }

    /**
     * If the Monitor server is waiting for administrative server.
     *
     * @return    True if the Monitor server is waiting for administrative server.
     */
    public static boolean isWaitForAdmin()
    {
        // Defaults to true when the key is absent. It matters only in internal mode, where false
        // makes initMon exit after its ten attempts.
        return monitorProperties.getProperty(MONITOR_ISWAITFORADMIN,
            DEFAULT_ISWAITFORADMIN);
    }

    public static String getLogsPath()
    {
        return getHomePath() + "logs";
    }

    /**
     * Check if it is the host and rmi port of Admin server.
     *
     * @param host    Host.
     * @param port    Port.
     * @return    True if the host is admin server.
     */
    public static boolean isAdminServer(String host, int port)
    {
        // Compares the exact cached strings, so adminAddress must be set (configure does this via
        // getAdminAddress). A "localhost" argument does not match the numeric address stored
        // there.
        return adminAddress.equals(host) && adminPort == port;
    }


    /**
     * Replaces the cached service and at once re-registers the web entry, so a restarted admin
     * learns the monitor URL.
     */
    public static void setAdminRemoteMonService(RemoteMonitorService adminService)
    {
        MonitorEnv.adminService = adminService;
        registerWithAdmin();
    }

    /**
     * After a failed call on the kept admin service: looks the service up again at the admin host
     * and port, and hands one other than the kept one (the report server was started again) to
     * setAdminRemoteMonService. Returns whether it did.
     */
    public static boolean findAdminServerAgain()
    {
        // Any lookup error, including one while comparing the result, makes it return false with
        // nothing logged.
        try
        {
            RemoteMonitorService found = (RemoteMonitorService) RemoteObjectFactory.getRemoteObject(
                    adminAddress, adminPort, getRemoteMonitorServiceName());
            if (found.equals(adminService))
                return false;
            setAdminRemoteMonService(found);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Re-registers only when the URL actually changes. An empty argument makes registerWithAdmin
     * derive the URL from properties again.
     */
    public static void setMonitorWebEntry(String monitorWebEntry)
    {
        if (!monitorWebEntry.equals(MonitorEnv.monitorWebEntry))
        {
            MonitorEnv.monitorWebEntry = monitorWebEntry;
            registerWithAdmin();
        }
    }

    /**
     * Does nothing without a cached admin service. Once an entry is resolved it is reused, and a
     * failed remote call is only logged.
     */
    private static void registerWithAdmin()
    {
        if (adminService != null)
        {
            if (monitorWebEntry.equals(""))
            {
                monitorWebEntry = monitorProperties.getProperty(MONITOR_HOMEPAGE);
                if (monitorWebEntry == null || monitorWebEntry.trim().length() == 0)
                    monitorWebEntry = System.getProperty(MONITOR_HOMEPAGE);
                if (monitorWebEntry != null && monitorWebEntry.trim().length() != 0)
                {
                    int endIndx = monitorWebEntry.indexOf(":", "http://".length());
                    if (endIndx > 0)
                    {
                        String host = monitorWebEntry.substring("http://".length(), endIndx);
                        monitorWebEntry = "http://" + getHostAddress(host) + monitorWebEntry.substring(endIndx);
                    }
                }
                else
                {
                    System.err.println("Warning: The monitor homepage of the web entry has not been set!");
                    if(ServiceLogger.isLoggable(2, 3))
                        ServiceLogger.logError(3660220, new Object[]{MONITOR_HOMEPAGE, MONITOR_HOMEPAGE}, 3);

                    // Outside internal mode no URL is invented, so the admin is not told about the
                    // monitor and monitorWebEntry stays null.
                    if (!internalServer)
                    {
                        System.err.println("\tSo the JReport Server Monitor won't be possibly registered into JReport Server.");
                        return;
                    }
                    monitorWebEntry = "http://" + getMonitorServerHostName() + ":" +
                        monitorProperties.getProperty(MONITOR_SERVICE_PORT, DEFAULT_MONITOR_SERVICE_PORT) +"/monitor/index.jsp";
                    System.err.println("\tJReport Server Monitor will use the default value '" + monitorWebEntry + "' to register into its JReport Servers.");
                    if(ServiceLogger.isLoggable(2, 3))
                        ServiceLogger.logError(3660221, monitorWebEntry, 3);
                }
            }

            try
            {
                adminService.setMonitorServerURL(monitorWebEntry);

                if (ServiceLogger.isLoggable(4, 6))
                    ServiceLogger.logDebug(6660222, new Object[]{monitorWebEntry, adminAddress, String.valueOf(adminPort)}, 6);
            }
            catch (Exception e)
            {
                if(ServiceLogger.isLoggable(2, 3))
                    ServiceLogger.logError(3660222, new Object[]{adminAddress, String.valueOf(adminPort), e.getMessage()}, 3);
            }
        }
    }

    public static String getHostAddress(String host)
    {
        String hostAddress = null;
        try
        {
            if(host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1"))
                hostAddress = getMonitorServerHostName();
            else
                hostAddress = InetAddress.getByName(host).getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            hostAddress = host;
        }
        return hostAddress;
    }


    /**
     * A missing or blank key is stored as "true" and saved to the file; otherwise the text is
     * parsed by APIUtil.getBoolean, with true as its fallback.
     */
    public static boolean isDisplayUserLastLoginTime()
    {
        String displayDate = monitorProperties.getProperty(loginTimeKey);
        if (displayDate != null && displayDate.trim().length() > 0)
            return APIUtil.getBoolean(displayDate, true);
        monitorProperties.setProperty(loginTimeKey, "true");
        try
        {
            savePropToFile();
        }
        catch (Exception e)
        {
            ServiceLogger.logError(e);
        }
        return true;
    }

    
    /**
     * Mirrors the login check, but the default stored and returned is false.
     */
    public static boolean isDisplayUserLastLogoutTime()
    {
        String displayDate = monitorProperties.getProperty(logoutTimeKey);
        if (displayDate != null && displayDate.trim().length() > 0)
            return APIUtil.getBoolean(displayDate, false);
        monitorProperties.setProperty(logoutTimeKey, "false");
        try
        {
            savePropToFile();
        }
        catch (Exception e)
        {
            ServiceLogger.logError(e);
        }
        return false;
    }

    
    /**
     * Each setter rewrites the whole server.properties file, not just this key.
     */
    public static void setDisplayUserLastLoginTime(boolean display)
    {
        try
        {
            monitorProperties.setProperty(loginTimeKey, String.valueOf(display));
            savePropToFile();
        }
        catch (Exception e)
        {
            ServiceLogger.logError(e);
        }
    }

    
    public static void setDisplayUserLastLogoutTime(boolean display)
    {
        try
        {
            monitorProperties.setProperty(logoutTimeKey, String.valueOf(display));
            savePropToFile();
        }
        catch (Exception e)
        {
            ServiceLogger.logError(e);
        }
    }

    /**
     * Check if the virtual appliance welcome page should be shown.
     *
     * @return if the virtual appliance welcome page should be shown.
     */
    public static boolean getShowVirtualApplianceWelcomePage()
    {
        return VirtualApplianceEnv.getShowVirtualApplianceWelcomePage();
    }

    /**
     * Set if the virtual appliance welcome page should be shown.
     *
     * @param show Whether the virtual appliance welcome page should be shown
     */
    public static void setShowVirtualApplianceWelcomePage(boolean show)
    {
        VirtualApplianceEnv.setShowVirtualApplianceWelcomePage(show);
    }

    /**
     * The properties in virtualAppliance.properties.
     */
    static class VirtualApplianceEnv
    {
        private final static String propertiesFileName = "virtualAppliance.properties";

        private final static String showWelcomePageKey = "show_welcome_page";

        private static Properties properties = new Properties();
        /**
         * Modification time of the last load or save; 0 means the first existing file is always
         * read.
         */
        private static long lastModified = 0;

        /**
         * Load the properties.
         */
        private static void loadProperties()
        {
            File propertiesFile = new File(MonitorEnv.getHomePath() + "bin", propertiesFileName);

            // Reloads only for a newer file. Properties.load adds and overwrites keys but does not
            // drop ones already in memory.
            if (propertiesFile.exists() && propertiesFile.lastModified() > lastModified)
            {
                try
                {
                    InputStream in = new FileInputStream(propertiesFile);

                    try
                    {
                        properties.load(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (IOException ex)
                {
                    ServiceLogger.logError(ex);
                }
            }
        }

        /**
         * Writes the in-memory table as it stands, without reading the file first, and records the
         * new modification time so the next getter does not reload this write.
         */
        private static void saveProperties()
        {
            // Save to file.
            try
            {
                File propertiesFile = new File(MonitorEnv.getHomePath() + "bin", propertiesFileName);

                OutputStream out = new FileOutputStream(propertiesFile);

                try
                {
                    properties.store(out, null);
                }
                finally {
                    out.close();
                }
                lastModified = propertiesFile.lastModified();
            }
            catch (IOException ex)
            {
                ServiceLogger.logError(ex);
            }
        }

        /**
         * Check if the virtual appliance welcome page should be shown.
         *
         * @return if the virtual appliance welcome page should be shown.
         */
        public static boolean getShowVirtualApplianceWelcomePage()
        {
            loadProperties();

            // APIUtil.getBoolean gets false as its default, used when the key is absent.
            return APIUtil.getBoolean(properties.getProperty(showWelcomePageKey), false);
        }

        /**
         * Set if the virtual appliance welcome page should be shown.
         *
         * @param show Whether the virtual appliance welcome page should be shown
         */
        public static void setShowVirtualApplianceWelcomePage(boolean show)
        {
            properties.setProperty(showWelcomePageKey, String.valueOf(show));

            saveProperties();
        }
    } // End class VirtualApplianceEnv.
}
