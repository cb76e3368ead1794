package jet.server.api;

import jet.server.api.admin.AdminService;
import jet.server.intf.jrs.ExResourceManager;

/**
 * The report server as its parts see it.
 */
public interface RptServer {
	/** The repository of the active realm. */
	ExResourceManager getResourceManager();

	/** The administration of the server. */
	AdminService getAdminService();
}
