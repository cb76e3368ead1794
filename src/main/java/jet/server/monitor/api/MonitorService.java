package jet.server.monitor.api;

/**
 * A monitor program's service, as its monitors see it.
 */
public interface MonitorService {
	/** The refresh interval of the monitors, in ms. */
	int getDefaultInterval();
}
