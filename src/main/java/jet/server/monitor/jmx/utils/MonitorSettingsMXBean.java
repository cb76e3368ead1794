/*
 * The MXBean suffix makes the platform server expose each getter/setter pair as a writable
 * attribute; AdminAddress has no setter and is read-only.
 */
package jet.server.monitor.jmx.utils;

/**
 * The monitor's refresh interval and save limits.
 */
public interface MonitorSettingsMXBean {
	int getDefaultRefreshInterval();

	void setDefaultRefreshInterval(int ms);

	int getMaxNumberSaveReport();

	void setMaxNumberSaveReport(int number);

	int getMaxTimeSaveReport();

	void setMaxTimeSaveReport(int minutes);

	String getAdminAddress();
}
