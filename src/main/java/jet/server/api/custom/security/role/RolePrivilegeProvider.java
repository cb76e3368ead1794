package jet.server.api.custom.security.role;

import java.util.Hashtable;

import jet.server.api.custom.JRCustomerException;

/**
 * The realm-wide privileges of roles.
 */
public interface RolePrivilegeProvider {
	/** Role name to a String[] of privilege names. */
	Hashtable getRolePrivileges(String realm) throws JRCustomerException;
}
