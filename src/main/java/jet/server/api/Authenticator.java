package jet.server.api;

import java.io.IOException;

/**
 * Checks users and changes their passwords for the servlets.
 */
public interface Authenticator {
	/**
	 * Changes the password of uid from oldPass to newPass; answers null on success, or the text of
	 * what went wrong.
	 */
	String changePassword(String catalogPath, String userName, String uid, String oldPass, String newPass)
			throws IOException;
}
