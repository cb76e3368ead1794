package jet.server.jrserver;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import jet.server.api.UserSession;
import jet.server.api.UserSessionManager;

/**
 * The sessions of the users logged in to this server, one per user: a login opens the user's
 * session and a logout closes it.
 */
public class JRUserSessionManager implements UserSessionManager {
	private final Hashtable sessions = new Hashtable();

	/** Opens the session of the user, or returns the one that is open. */
	public synchronized UserSession login(String uid) {
		UserSession session = (UserSession) sessions.get(uid);
		if (session == null) {
			session = new JRUserSession(uid);
			sessions.put(uid, session);
		}
		return session;
	}

	/** Closes the session of the user. */
	public synchronized void logout(String uid) {
		sessions.remove(uid);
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
