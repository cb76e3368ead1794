package jet.server.api.custom.security.user;

import java.util.Iterator;
import java.util.Properties;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoSuchUserException;

/**
 * The users of a realm. Iterators are never null.
 */
public interface UserProvider {
	/** The names of all users of the realm. */
	Iterator getAllUsers(String realm) throws JRCustomerException;

	/**
	 * The user's fields (user_password, user_fullname, user_never_expire, user_expire_time, ...);
	 * user_create_time and user_last_modify_time are Date objects.
	 */
	Properties getUserProperties(String realm, String user) throws NoSuchUserException, JRCustomerException;
}
