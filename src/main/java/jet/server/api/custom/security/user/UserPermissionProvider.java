package jet.server.api.custom.security.user;

import java.util.Hashtable;

import jet.server.api.custom.JRCustomerException;

/**
 * The permissions users hold on a resource.
 */
public interface UserPermissionProvider {
	/** User name to permission code (a String) on that resource. */
	Hashtable getUserPermissions(String realm, String resourcePath, int resourceType) throws JRCustomerException;
}
