package jet.server.jrserver;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import jet.server.api.UserPreferenceManager;
import jet.server.api.UserSession;
import jet.server.api.UserSessionManager;

/**
 * The sessions of the users logged in to this server, one per user: a login opens the user's
 * session and loads the user's preferences, a logout closes it and drops the preferences of the
 * users no longer logged in.
 */
public class JRUserSessionManager implements UserSessionManager {
	private final Hashtable sessions = new Hashtable();
	private UserPreferenceManager[] preferenceManagers = new UserPreferenceManager[0];

	/** The preference managers of the realm; the start sets them. */
	public synchronized void setPreferenceManagers(UserPreferenceManager[] managers) {
		preferenceManagers = managers;
	}

	/** Opens the session of the user, or returns the one that is open. */
	public synchronized UserSession login(String uid) {
		UserSession session = (UserSession) sessions.get(uid);
		if (session == null) {
			session = new JRUserSession(uid);
			sessions.put(uid, session);
			for (int i = 0; i < preferenceManagers.length; i++) {
				preferenceManagers[i].loadPreference(uid);
			}
		}
		return session;
	}

	/** Closes the session of the user. */
	public synchronized void logout(String uid) {
		sessions.remove(uid);
		for (int i = 0; i < preferenceManagers.length; i++) {
			preferenceManagers[i].removePreferencesByValidUserNames(sessions.keys());
		}
	}

	public synchronized Enumeration getAllUserSessions() {
		return new Hashtable(sessions).elements();
	}

	private static final class JRUserSession implements UserSession, Serializable {
		private static final long serialVersionUID = 1L;

		private final String userID;

		JRUserSession(String userID) {
			this.userID = userID;
		}

		public String getUserID() {
			return userID;
		}
	}
}
