package jet.cs.jacl;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.NotOwnerException;

/**
 * A named access control list of a realm: one entry a user, role or group.
 */
public interface JAcl extends Acl {
	/** The ACL's name, its key in the security cache. */
	String getName();

	/**
	 * Adds the entry of that principal, merged with an entry the principal has already. The
	 * principal is the entry's own, not an owner: no owner check is made.
	 */
	boolean addEntry(Principal principal, JAclEntry entry) throws NotOwnerException;
}
