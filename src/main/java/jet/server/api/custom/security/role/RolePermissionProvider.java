package jet.server.api.custom.security.role;

import java.util.Hashtable;

import jet.server.api.custom.JRCustomerException;

/**
 * The permissions roles hold on a resource.
 */
public interface RolePermissionProvider {
	/** Role name to permission code (a String) on that resource. */
	Hashtable getRolePermissions(String realm, String resourcePath, int type) throws JRCustomerException;
}
