package jet.server.jrc.security;

import jet.server.intf.security.SecurityService;

/**
 * Hands the services of the active realm to the server's parts; the start sets them.
 */
public class UserDataToolkit {
	private static SecurityService securityService;

	private UserDataToolkit() {
	}

	public static SecurityService getSecurityService() {
		return securityService;
	}

	public static void setSecurityService(SecurityService service) {
		securityService = service;
	}
}
