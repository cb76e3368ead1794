/*
 * Runs the monitor's Jetty web server. init reads the port, web root and host from the settings,
 * and start builds a new server each time. That server has a login filter on every request, the
 * monitor page servlet and a file servlet for the web root. The filter and the servlet are given
 * the same session manager, so a login recorded by one is seen by the other. restart tears the
 * server down, rereads the settings and starts again.
 */
package jet.server.monitor.jrmon.http;

import java.io.File;
import java.util.EnumSet;
import java.util.Enumeration;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import jet.cs.ExProperties;
import jet.server.log.ServiceLogger;
import jet.server.monitor.api.http.HttpMonitorServer;
import jet.server.monitor.api.http.HttpUserSessionManager;
import jet.server.monitor.jrmon.MonitorEnv;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.util.MIMETypeTable;

/**
 * The monitor's web server: serves the web folder and the web entry monitor/index.jsp on
 * monitor.service.port of the monitor's host, to users the report server accepts as
 * administrators.
 */
public class JRHttpMonitorServer implements HttpMonitorServer {
	/**
	 * Shared by JRLoginFilter and MonitorIndexServlet, and returned by getHttpUserSessionManager.
	 */
	private final JRHttpUserSessionManager sessions = new JRHttpUserSessionManager();
	private Server server;
	private String host;
	private int port = MonitorEnv.DEFAULT_MONITOR_SERVICE_PORT;
	private String webRoot;

	public JRHttpMonitorServer() {
	}

	public void init(ExProperties props) {
		// The default port applies when the settings lack the port key.
		port = props.getProperty(MonitorEnv.MONITOR_SERVICE_PORT, MonitorEnv.DEFAULT_MONITOR_SERVICE_PORT);
		webRoot = props.getProperty(MonitorEnv.WEB_ROOT);
		// Without an explicit web root, the monitor's own web folder is served.
		if (webRoot == null)
			webRoot = MonitorEnv.getWebPath();
		host = MonitorEnv.getMonitorServerHostName();
	}

	public synchronized void start() {
		if (server != null)
			return;
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setHost(host);
		connector.setPort(port);
		s.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		if (webRoot != null) {
			// Created beforehand so the resource base exists even on a first run.
			new File(webRoot).mkdirs();
			context.setResourceBase(webRoot);
		}
		MIMETypeTable mimes = MonitorEnv.getMimeTypeTable();
		if (mimes != null) {
			for (Enumeration e = mimes.extensions(); e.hasMoreElements();) {
				String ext = (String) e.nextElement();
				context.getMimeTypes().addMimeMapping(ext, mimes.getMIMEType(ext));
			}
		}
		// REQUEST only: the filter checks incoming requests, not internal forwards or includes.
		context.addFilter(new FilterHolder(new JRLoginFilter(sessions)), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new MonitorIndexServlet(sessions)), "/monitor/index.jsp");
		ServletHolder files = new ServletHolder("default", DefaultServlet.class);
		// Serves files from the resource base but refuses directory listings.
		files.setInitParameter("dirAllowed", "false");
		context.addServlet(files, "/");
		s.setHandler(context);
		try {
			s.start();
		} catch (Exception e) {
			ServiceLogger.logError(e);
			try {
				// Releases whatever the half-started server had opened before the failure is
				// raised.
				s.stop();
			} catch (Exception ex) {
				// nothing more to release
			}
			throw new IllegalStateException("cannot start the monitor's web server on " + host + ":" + port, e);
		}
		// Assigned only after a successful start, so start can be retried and getPort keeps
		// reporting -1 until then.
		server = s;
	}

	public synchronized void restart(ExProperties props) {
		// Shutdown comes first so that the port and host read by init take effect; these nested
		// calls reuse this object's lock.
		shutdown();
		init(props);
		start();
	}

	public synchronized void shutdown() {
		if (server == null)
			return;
		try {
			server.stop();
		} catch (Exception e) {
			ServiceLogger.logError(e);
		}
		// Cleared even when stop fails, so the next start builds a new server.
		server = null;
	}

	/** Whether the report server's registry at host and port holds its RemoteMonitorService. */
	public boolean isStarting(String host, int port) {
		try {
			return RemoteObjectFactory.getRemoteObject(host, port, MonitorEnv.getRemoteMonitorServiceName()) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public HttpUserSessionManager getHttpUserSessionManager() {
		return sessions;
	}

	/** The port served, or -1 when stopped. */
	public synchronized int getPort() {
		return server == null ? -1 : port;
	}
}
