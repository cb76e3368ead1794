package jet.server.api.custom.security.group;

import java.util.Hashtable;

import jet.server.api.custom.JRCustomerException;

/**
 * The permissions groups hold on a resource.
 */
public interface GroupPermissionProvider {
	/** Group name to permission code (a String) on that resource. */
	Hashtable getGroupPermissions(String realm, String resourcePath, int type) throws JRCustomerException;
}
