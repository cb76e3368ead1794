package jet.server.api;

import jet.server.intf.jrs.ExResourceManager;

/**
 * The report server as its parts see it.
 */
public interface RptServer {
	/** The repository of the active realm. */
	ExResourceManager getResourceManager();
}
