package jet.server.jrc.security;

import jet.server.ServerEnv;
import jet.server.intf.resource.NLSManager;
import jet.server.intf.security.SecurityService;

/**
 * Hands the services of the active realm to the server's parts; the start sets them.
 */
public class UserDataToolkit {
	private static SecurityService securityService;
	private static NLSManager nlsManager;

	private UserDataToolkit() {
	}

	public static SecurityService getSecurityService() {
		return securityService;
	}

	/**
	 * The security service of the security context (a realm's name): that of the active realm, or
	 * null for any other context.
	 */
	public static SecurityService getSecurityService(String securityContext) {
		return ServerEnv.getActiveRealm().equals(securityContext) ? securityService : null;
	}

	public static void setSecurityService(SecurityService service) {
		securityService = service;
	}

	public static NLSManager getNLSManager() {
		return nlsManager;
	}

	public static void setNLSManager(NLSManager manager) {
		nlsManager = manager;
	}
}
