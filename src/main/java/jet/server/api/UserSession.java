package jet.server.api;

/**
 * A user logged in to the report server.
 */
public interface UserSession {
	/** The logged-in user's name. */
	String getUserID();
}
