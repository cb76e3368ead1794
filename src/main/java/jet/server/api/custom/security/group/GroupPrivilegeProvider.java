package jet.server.api.custom.security.group;

import java.util.Hashtable;

import jet.server.api.custom.JRCustomerException;

/**
 * The realm-wide privileges of groups.
 */
public interface GroupPrivilegeProvider {
	/** Group name to a String[] of privilege names. */
	Hashtable getGroupPrivileges(String realm) throws JRCustomerException;
}
