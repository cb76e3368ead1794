package jet.server.intf.resource;

/**
 * What a version holds: a catalog (1), a report (2), a result (3) or a library component (4).
 */
public interface ResourceInfo {
	int getResourceType();
}
