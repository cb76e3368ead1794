package jet.server.api.custom.security;

/**
 * Answers who the administrators of a realm are.
 */
public interface AuthenticationProvider {
	/** True if the user is an administrator of the realm. */
	boolean isAdminUser(String realm, String userName);
}
