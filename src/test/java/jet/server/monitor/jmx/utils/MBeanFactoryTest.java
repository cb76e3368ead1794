/*
 * Checks that registering the monitor's MBeans puts the task monitor on the platform MBean server
 * and that the HTML adaptor serves its attributes as table rows. It also checks that stopping the
 * factory takes the MBean off the server again.
 */
package jet.server.monitor.jmx.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.management.ObjectName;

import org.junit.Test;

import jet.server.monitor.jrmon.MonitorEnv;

/** The monitor's MBeans on the platform MBean server and on the HTML adaptor page. */
public class MBeanFactoryTest {
	@Test
	public void registersAndServesTheMonitorsFigures() throws Exception {
		MBeanFactory f = MBeanFactory.getInstance();
		ObjectName tasks = new ObjectName("jet.server.monitor:type=TaskMonitor");
		f.registerAllMBeans();
		f.startHtmlAdaptorServer(28859);
		try {
			assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(tasks));
			String page;
			// The adaptor is reached on the monitor server host name from MonitorEnv and the same
			// fixed port that was passed to startHtmlAdaptorServer.
			try (InputStream in = new URL("http://" + MonitorEnv.getMonitorServerHostName() + ":28859/").openStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// No task events are fed in, so WaitingRptNums is expected to be 0; the page itself is
			// the failure message, so a mismatch shows what was served.
			assertTrue(page, page.contains("<tr><td>WaitingRptNums</td><td>0</td></tr>"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails, and the check after
			// it expects stop to have unregistered the MBean.
			f.stop();
		}
		assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(tasks));
	}
}
