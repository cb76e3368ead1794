package jet.server.api.custom.security.relation;

import java.util.Iterator;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoSuchRoleException;

/**
 * Which groups are given a role.
 */
public interface RoleGroupRelationProvider {
	/** The names of the groups given the role; never null. */
	Iterator getGroupsByRole(String realm, String role) throws NoSuchRoleException, JRCustomerException;
}
