package jet.server.monitor.jrmon.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jet.server.monitor.api.UserSession;
import jet.server.monitor.api.http.HttpUserSessionManager;

/**
 * Keeps the logged-in user in the request's HTTP session.
 */
public class JRHttpUserSessionManager implements HttpUserSessionManager {
	static final String SESSION_KEY = "jet.server.monitor.userSession";

	public UserSession getUserSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null)
			return null;
		try {
			return (UserSession) session.getAttribute(SESSION_KEY);
		} catch (IllegalStateException e) {
			return null; // invalidated meanwhile
		}
	}

	/** Records the user as logged in for the request's session, made when missing. */
	public UserSession login(HttpServletRequest request, String userID, String realm) {
		UserSession us = new JRUserSession(userID, realm);
		request.getSession(true).setAttribute(SESSION_KEY, us);
		return us;
	}

	/** Ends the request's session. */
	public void logout(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null)
			session.invalidate();
	}
}
