package jet.server.monitor.api;

/**
 * A user logged in to the monitor's web pages.
 */
public interface UserSession {
	/** The user's id, or null. */
	String getUserID();

	/** The realm the user logged in to, or null. */
	String getRealm();

	/** When the user logged in, in ms. */
	long getLoginTime();
}
