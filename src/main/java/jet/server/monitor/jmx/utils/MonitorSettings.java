/*
 * Exposes the monitor's refresh interval and report save limits over JMX by reading and writing
 * MonitorEnv on every call, so JMX reads show MonitorEnv's current values.
 */
package jet.server.monitor.jmx.utils;

import jet.server.monitor.jrmon.MonitorEnv;

/**
 * The monitor's settings through MonitorEnv.
 */
public class MonitorSettings implements MonitorSettingsMXBean {
	public int getDefaultRefreshInterval() {
		return MonitorEnv.getDefaultRefreshInterval();
	}

	public void setDefaultRefreshInterval(int ms) {
		MonitorEnv.setDefaultRefreshInterval(ms);
	}

	public int getMaxNumberSaveReport() {
		return MonitorEnv.getMaxNumberSaveReport();
	}

	public void setMaxNumberSaveReport(int number) {
		MonitorEnv.setMaxNumberSaveReport(number);
	}

	public int getMaxTimeSaveReport() {
		return MonitorEnv.getMaxTimeSaveReport();
	}

	public void setMaxTimeSaveReport(int minutes) {
		MonitorEnv.setMaxTimeSaveReport(minutes);
	}

	public String getAdminAddress() {
		// Joins host and port with a colon, e.g. host rs1 and port 8888 give rs1:8888.
		return MonitorEnv.getAdminHost() + ":" + MonitorEnv.getAdminPort();
	}
}
