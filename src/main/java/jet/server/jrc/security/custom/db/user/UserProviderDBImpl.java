/*
 * Reads a realm's users, their permissions and privileges from the shared SecurityStore for the
 * three user provider interfaces. Each method passes the USER type and wraps any SQLException in
 * JRCustomerException. The group and role providers fill in default tags, but this one returns the
 * stored properties as they are, adding only NoSuchUserException for a user the store does not
 * find.
 */
package jet.server.jrc.security.custom.db.user;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.custom.security.user.UserPermissionProvider;
import jet.server.api.custom.security.user.UserPrivilegeProvider;
import jet.server.api.custom.security.user.UserProvider;
import jet.server.api.exception.NoSuchUserException;
import jet.server.jrc.security.custom.db.SecurityStore;

/**
 * The users of the realms, their permissions and privileges, kept in the system database.
 */
public class UserProviderDBImpl implements UserProvider, UserPermissionProvider, UserPrivilegeProvider {
	/**
	 * Tag names under which the store is asked to report a user's creation and last modification
	 * times.
	 */
	public static final String TAG_USER_CREATE_TIME = "user_create_time";
	public static final String TAG_USER_MODIFY_TIME = "user_last_modify_time";

	private final SecurityStore store;

	public UserProviderDBImpl(SecurityStore store) {
		this.store = store;
	}

	public Iterator getAllUsers(String realm) throws JRCustomerException {
		try {
			return store.getNames(realm, SecurityStore.USER).iterator();
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}

	public Properties getUserProperties(String realm, String user) throws NoSuchUserException, JRCustomerException {
		Properties props;
		try {
			// Both time tags are passed to the store; a null result means the store has no such
			// user.
			props = store.getProperties(realm, SecurityStore.USER, user, TAG_USER_CREATE_TIME, TAG_USER_MODIFY_TIME);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
		// No defaults are added here, so callers must allow for tags the stored user lacks.
		if (props == null)
			throw new NoSuchUserException(user);
		return props;
	}

	public Hashtable getUserPermissions(String realm, String resourcePath, int resourceType) throws JRCustomerException {
		try {
			// Not filtered by user: the whole USER type is asked about one resource path and
			// resource type.
			return store.getPermissions(realm, SecurityStore.USER, resourcePath, resourceType);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}

	public Hashtable getUserPrivileges(String realm) throws JRCustomerException {
		try {
			return store.getPrivileges(realm, SecurityStore.USER);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}
}
