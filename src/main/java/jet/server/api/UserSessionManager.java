package jet.server.api;

import java.util.Enumeration;

/**
 * The sessions of the users logged in to the report server.
 */
public interface UserSessionManager {
	/** The open sessions, as UserSession. */
	Enumeration getAllUserSessions();
}
