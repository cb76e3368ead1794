package jet.server.monitor.api.http;

import javax.servlet.http.HttpServletRequest;

import jet.server.monitor.api.UserSession;

/**
 * The sessions of the users logged in to the monitor's web pages.
 */
public interface HttpUserSessionManager {
	/** The logged-in session of the request, or null. */
	UserSession getUserSession(HttpServletRequest request);
}
