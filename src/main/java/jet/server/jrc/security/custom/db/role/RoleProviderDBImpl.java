/*
 * Reads a realm's roles, their sub-roles, permissions and privileges from the shared SecurityStore
 * for the three role provider interfaces. Every method passes the ROLE type, or ROLE_SUBROLE for
 * sub-roles, and turns SQLException into JRCustomerException. An unknown role gives
 * NoSuchRoleException, either from a null property set or from an existence check made before the
 * sub-roles are read. Property sets always come back with the type, built-in flag and description
 * present.
 */
package jet.server.jrc.security.custom.db.role;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.custom.security.role.RolePermissionProvider;
import jet.server.api.custom.security.role.RolePrivilegeProvider;
import jet.server.api.custom.security.role.RoleProvider;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.jrc.security.custom.db.SecurityStore;

/**
 * The roles of the realms, their sub-roles, permissions and privileges, kept in the system
 * database.
 */
public class RoleProviderDBImpl implements RoleProvider, RolePermissionProvider, RolePrivilegeProvider {
	/** "true" for a role of a directory, "false" for a role of the database. */
	public static final String TAG_ROLE_DB_TYPE = "role_db_ldapType";
	/** "true" for a role the server creates itself. */
	public static final String TAG_ROLE_DB_BUILDIN = "role_db_buildin";
	/**
	 * Set to an empty string by getRoleProperties when the stored role has no description.
	 */
	public static final String TAG_ROLE_DESCRIPTION = "role_description";

	private final SecurityStore store;

	public RoleProviderDBImpl(SecurityStore store) {
		this.store = store;
	}

	public Iterator getAllRoles(String realm) throws JRCustomerException {
		try {
			return store.getNames(realm, SecurityStore.ROLE).iterator();
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}

	/** The role's properties, with the type, built-in flag and description always present. */
	public Properties getRoleProperties(String realm, String role) throws JRCustomerException, NoSuchRoleException {
		Properties props;
		try {
			// The two null arguments are the places where the user provider asks for its time
			// tags; roles ask for none.
			props = store.getProperties(realm, SecurityStore.ROLE, role, null, null);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
		if (props == null)
			throw new NoSuchRoleException(role);
		// Defaults for tags the stored row lacks: such a role counts as a database role that is
		// not built in and has an empty description.
		if (props.getProperty(TAG_ROLE_DB_TYPE) == null)
			props.setProperty(TAG_ROLE_DB_TYPE, "false");
		if (props.getProperty(TAG_ROLE_DB_BUILDIN) == null)
			props.setProperty(TAG_ROLE_DB_BUILDIN, "false");
		if (props.getProperty(TAG_ROLE_DESCRIPTION) == null)
			props.setProperty(TAG_ROLE_DESCRIPTION, "");
		return props;
	}

	public Iterator getSubRoles(String realm, String role) throws JRCustomerException, NoSuchRoleException {
		try {
			// The existence check comes first, so an unknown role is reported as
			// NoSuchRoleException rather than through whatever getChildren returns.
			if (!store.exists(realm, SecurityStore.ROLE, role))
				throw new NoSuchRoleException(role);
			return store.getChildren(realm, SecurityStore.ROLE_SUBROLE, role).iterator();
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}

	public Hashtable getRolePermissions(String realm, String resourcePath, int type) throws JRCustomerException {
		try {
			// Not filtered by role: the store is asked about the ROLE type as a whole, for one
			// resource path and resource type.
			return store.getPermissions(realm, SecurityStore.ROLE, resourcePath, type);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}

	public Hashtable getRolePrivileges(String realm) throws JRCustomerException {
		try {
			// Privileges of the realm's roles, returned as the store builds them.
			return store.getPrivileges(realm, SecurityStore.ROLE);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}
}
