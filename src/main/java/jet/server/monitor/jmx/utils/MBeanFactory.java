/*
 * Keeps one shared factory that registers the task-figures MBean and the settings MBean with the
 * platform MBean server under the jet.server.monitor domain, and remembers their names.
 * startHtmlAdaptorServer opens a small JDK HTTP server whose single handler renders page(). page()
 * reads every attribute of every MBean in that domain on each request. stop closes that server and
 * unregisters the remembered names, so a later registerAllMBeans can register fresh instances.
 */
package jet.server.monitor.jmx.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jet.server.log.ServiceLogger;
import jet.server.monitor.jrmon.MonitorEnv;

/**
 * Registers the monitor's MBeans with the platform MBean server, and shows their attributes on a
 * plain HTML page (the HTML adaptor) on the monitor's host.
 */
public class MBeanFactory {
	public static final String DOMAIN = "jet.server.monitor";

	private static final MBeanFactory instance = new MBeanFactory();

	/**
	 * Canonical names of every MBean this factory registered or found already registered; stop
	 * unregisters exactly these and then empties the set.
	 */
	private final Set registered = new TreeSet();
	private HttpServer adaptor;

	private MBeanFactory() {
	}

	public static MBeanFactory getInstance() {
		return instance;
	}

	/** Registers the task and settings MBeans; ones already registered are kept. */
	public synchronized void registerAllMBeans() {
		register("type=TaskMonitor", new TaskMonitorFigures());
		register("type=Settings", new MonitorSettings());
	}

	private void register(String name, Object mbean) {
		try {
			ObjectName on = new ObjectName(DOMAIN + ":" + name);
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// An MBean already under this name stays in place, yet its name is still recorded
			// below, so stop will remove it too.
			if (!mbs.isRegistered(on))
				mbs.registerMBean(mbean, on);
			registered.add(on.getCanonicalName());
		} catch (Exception e) {
			ServiceLogger.logError(e);
		}
	}

	/** Serves the attributes of the monitor's MBeans as an HTML page on the port. */
	public synchronized void startHtmlAdaptorServer(int port) {
		if (adaptor != null)
			return;
		try {
			// Backlog 0 asks the JDK server for its default queue length; the socket binds only to
			// the monitor's host name.
			HttpServer s = HttpServer.create(new InetSocketAddress(MonitorEnv.getMonitorServerHostName(), port), 0);
			s.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					byte[] body = page().getBytes(StandardCharsets.UTF_8);
					ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
					ex.sendResponseHeaders(200, body.length);
					OutputStream out = ex.getResponseBody();
					out.write(body);
					out.close();
				}
			});
			s.start();
			// Set only after start succeeds, so a failed bind leaves adaptor null and a later call
			// can try again.
			adaptor = s;
		} catch (IOException e) {
			ServiceLogger.logError(e);
		}
	}

	/** Stops the HTML adaptor and unregisters the MBeans. */
	public synchronized void stop() {
		if (adaptor != null)
			adaptor.stop(0);
		adaptor = null;
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		for (Iterator it = registered.iterator(); it.hasNext();) {
			try {
				mbs.unregisterMBean(new ObjectName((String) it.next()));
			} catch (Exception e) {
				// already gone
			}
		}
		registered.clear();
	}

	/** The HTML page of the monitor's MBeans and their attribute values. */
	String page() {
		StringBuffer sb = new StringBuffer("<html><head><title>Monitor MBeans</title></head><body>");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try {
			// The TreeSet sorts the names, so the page lists the MBeans in a stable order.
			Set names = new TreeSet(mbs.queryNames(new ObjectName(DOMAIN + ":*"), null));
			for (Iterator it = names.iterator(); it.hasNext();) {
				ObjectName on = (ObjectName) it.next();
				sb.append("<h2>").append(on).append("</h2><table border=\"1\">");
				MBeanAttributeInfo[] attrs = mbs.getMBeanInfo(on).getAttributes();
				for (int i = 0; i < attrs.length; i++) {
					Object value;
					try {
						value = mbs.getAttribute(on, attrs[i].getName());
					} catch (Exception e) {
						// A failing attribute shows its exception text in its cell instead of
						// ending the whole page.
						value = e;
					}
					sb.append("<tr><td>").append(attrs[i].getName()).append("</td><td>").append(value)
							.append("</td></tr>");
				}
				sb.append("</table>");
			}
		} catch (Exception e) {
			sb.append("<p>").append(e).append("</p>");
		}
		return sb.append("</body></html>").toString();
	}
}
