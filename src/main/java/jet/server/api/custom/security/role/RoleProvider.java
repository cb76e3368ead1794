package jet.server.api.custom.security.role;

import java.util.Iterator;
import java.util.Properties;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoSuchRoleException;

/**
 * The roles of a realm. Iterators are never null.
 */
public interface RoleProvider {
	/** The names of all roles of the realm. */
	Iterator getAllRoles(String realm) throws JRCustomerException;

	/** The role's fields; never null for an existing role. */
	Properties getRoleProperties(String realm, String role) throws JRCustomerException, NoSuchRoleException;

	/** The names of the role's direct sub-roles. */
	Iterator getSubRoles(String realm, String role) throws JRCustomerException, NoSuchRoleException;
}
