package jet.server.api.custom.security.relation;

import java.util.Iterator;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoSuchRoleException;

/**
 * Which users are given a role directly.
 */
public interface RoleUserRelationProvider {
	/** The names of the users directly in the role; never null. */
	Iterator getUsersByRole(String realm, String role) throws NoSuchRoleException, JRCustomerException;
}
