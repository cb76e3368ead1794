package jet.server.intf.jrs;

/**
 * The scheduler of a realm, as the version service sees it: told when result versions go away.
 */
public interface SchedulingService {
	/** The result version of that handle (of the report resourceHandle) was removed. */
	void resultVersionRemoved(int resourceHandle, int versionHandle);
}
