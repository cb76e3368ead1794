package jet.cs.jacl;

import java.security.Principal;
import java.security.acl.Permission;

/**
 * The permissions one user, role or group holds in a JAcl.
 */
public interface JAclEntry {
	boolean setPrincipal(Principal principal);

	Principal getPrincipal();

	/** Adds the permission; false if the entry held it already. */
	boolean addPermission(Permission permission);

	boolean checkPermission(Permission permission);
}
