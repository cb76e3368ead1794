package jet.server.monitor.api.http;

import jet.cs.ExProperties;

/**
 * The monitor's web server.
 */
public interface HttpMonitorServer {
	/** Takes the port, web root and other settings from the monitor's settings. */
	void init(ExProperties props);

	void start();

	/** Stops, takes the settings again and starts. */
	void restart(ExProperties props);

	void shutdown();

	/** Whether the report server whose registry is at host and port answers. */
	boolean isStarting(String host, int port);

	HttpUserSessionManager getHttpUserSessionManager();
}
