package jet.server.jrserver;

import jet.server.api.admin.AdminService;
import jet.server.api.admin.SecurityAdminService;

/**
 * The administration of the report server, as its parts ask for it.
 */
class JRAdminService implements AdminService, SecurityAdminService {
	private final String activeRealm;

	JRAdminService(String activeRealm) {
		this.activeRealm = activeRealm;
	}

	public SecurityAdminService getSecurityAdminService() {
		return this;
	}

	public String getActiveRealm() {
		return activeRealm;
	}
}
