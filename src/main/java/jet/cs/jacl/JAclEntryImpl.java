package jet.cs.jacl;

import java.security.Principal;
import java.security.acl.Permission;
import java.util.Vector;

import jet.server.intf.security.ExSecurityData;

/**
 * An entry of a JAclImpl, made for the principal of that name in the realm's security data.
 */
public class JAclEntryImpl implements JAclEntry {
	private final String principalName;
	private final ExSecurityData securityData;
	private Principal principal;
	private final Vector permissions = new Vector();

	public JAclEntryImpl(String principalName, ExSecurityData securityData) {
		this.principalName = principalName;
		this.securityData = securityData;
	}

	public boolean setPrincipal(Principal principal) {
		if (this.principal != null)
			return false;
		this.principal = principal;
		return true;
	}

	/** The principal set, or else the user of that name in the security data. */
	public Principal getPrincipal() {
		if (principal == null && securityData != null)
			principal = securityData.getUser(principalName);
		return principal;
	}

	public synchronized boolean addPermission(Permission permission) {
		if (permissions.contains(permission))
			return false;
		permissions.add(permission);
		return true;
	}

	public synchronized boolean checkPermission(Permission permission) {
		return permissions.contains(permission);
	}

	synchronized Vector getPermissions() {
		return new Vector(permissions);
	}

	public String toString() {
		return principalName + "=" + permissions;
	}
}
