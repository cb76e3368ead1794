/*
 * Immutable record of who logged in, to which realm, and when; JRHttpUserSessionManager.login
 * stores it in the HTTP session.
 */
package jet.server.monitor.jrmon.http;

import java.io.Serializable;

import jet.server.monitor.api.UserSession;

/**
 * A user logged in to the monitor's web pages.
 */
public class JRUserSession implements UserSession, Serializable {
	private static final long serialVersionUID = 1L;

	private final String userID;
	private final String realm;
	/**
	 * Taken when the object is built, which happens at login.
	 */
	private final long loginTime = System.currentTimeMillis();

	public JRUserSession(String userID, String realm) {
		this.userID = userID;
		this.realm = realm;
	}

	public String getUserID() {
		return userID;
	}

	public String getRealm() {
		return realm;
	}

	public long getLoginTime() {
		return loginTime;
	}
}
