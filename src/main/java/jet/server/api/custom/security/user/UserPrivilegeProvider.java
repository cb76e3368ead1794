package jet.server.api.custom.security.user;

import java.util.Hashtable;

import jet.server.api.custom.JRCustomerException;

/**
 * The realm-wide privileges of users.
 */
public interface UserPrivilegeProvider {
	/** User name to a String[] of privilege names. */
	Hashtable getUserPrivileges(String realm) throws JRCustomerException;
}
