/*
 * Keeps entries in three tables, one per principal kind, each keyed by principal name. A check
 * expands a principal into every role and group name it inherits through the security data.
 * addEntry merges into an existing entry instead of replacing it. checkPermission tests a user's
 * own entry first, then each collected role, then each collected group.
 */
package jet.cs.jacl;

import java.security.Principal;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jet.server.intf.security.ExSecurityData;
import jet.server.intf.security.Group;
import jet.server.intf.security.Role;
import jet.server.intf.security.User;

/**
 * An ACL of a realm. A principal holds a permission when its own entry holds it, or the entry of
 * one of its roles or groups: a user's roles are its own roles and the roles of its groups, each
 * with its parent roles; a user's groups are its own groups with their parent groups. The
 * memberships are read from the realm's security data.
 */
public class JAclImpl implements JAcl {
	private final String name;
	private final ExSecurityData securityData;
	/**
	 * Because each kind has its own table, a user, a role and a group with the same name keep
	 * separate entries.
	 */
	private final Hashtable userEntries = new Hashtable();
	private final Hashtable roleEntries = new Hashtable();
	private final Hashtable groupEntries = new Hashtable();

	public JAclImpl(String aclName, ExSecurityData securityData) {
		this.name = aclName;
		this.securityData = securityData;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns true only when the name had no entry yet. Otherwise the new entry's permissions are
	 * copied into the old entry, which stays in the table, and false is returned. When the new
	 * entry is not a JAclEntryImpl, none of its permissions are copied.
	 */
	public synchronized boolean addEntry(Principal principal, JAclEntry entry) throws NotOwnerException {
		Hashtable entries = entriesOf(principal);
		JAclEntry old = (JAclEntry) entries.get(principal.getName());
		if (old == null) {
			entries.put(principal.getName(), entry);
			return true;
		}
		if (entry instanceof JAclEntryImpl) {
			for (Enumeration e = ((JAclEntryImpl) entry).getPermissions().elements(); e.hasMoreElements();)
				old.addPermission((Permission) e.nextElement());
		}
		return false;
	}

	public boolean checkPermission(Principal principal, Permission permission) {
		if (principal == null || permission == null)
			return false;
		Vector roles = new Vector();
		Vector groups = new Vector();
		// A role or group gets no separate own-entry test here. Its own name is the first one
		// collected, so its entry is tested in the loops below.
		if (principal instanceof BaseRole) {
			collectRole(principal.getName(), roles);
		} else if (principal instanceof BaseGroup) {
			collectGroup(principal.getName(), groups, roles);
		} else {
			if (holds(userEntries, principal.getName(), permission))
				return true;
			// The user's memberships come from the security data. When that lookup gives no User,
			// the principal itself is used if it is a User; otherwise no roles or groups are
			// collected.
			Object user = securityData == null ? null : securityData.getUser(principal.getName());
			if (!(user instanceof User) && principal instanceof User)
				user = principal;
			if (user instanceof User) {
				Vector v = ((User) user).getGroupNames();
				for (int i = 0; v != null && i < v.size(); i++)
					collectGroup((String) v.get(i), groups, roles);
				v = ((User) user).getParentRoleNames();
				for (int i = 0; v != null && i < v.size(); i++)
					collectRole((String) v.get(i), roles);
			}
		}
		// Roles are tested before groups, and the first entry that holds the permission ends the
		// check.
		for (int i = 0; i < roles.size(); i++)
			if (holds(roleEntries, (String) roles.get(i), permission))
				return true;
		for (int i = 0; i < groups.size(); i++)
			if (holds(groupEntries, (String) groups.get(i), permission))
				return true;
		return false;
	}

	private Hashtable entriesOf(Principal principal) {
		if (principal instanceof BaseRole)
			return roleEntries;
		if (principal instanceof BaseGroup)
			return groupEntries;
		return userEntries;
	}

	/**
	 * Shares the ACL's lock with addEntry, so a lookup does not interleave with a merge.
	 */
	private synchronized boolean holds(Hashtable entries, String principalName, Permission permission) {
		JAclEntry entry = (JAclEntry) entries.get(principalName);
		return entry != null && entry.checkPermission(permission);
	}

	/** Adds the role and its parent roles. */
	private void collectRole(String roleName, Vector roles) {
		// The contains check stops repeats and cycles among parent roles. For example, roles A→B→A
		// collect [A, B] and then stop.
		if (roleName == null || roles.contains(roleName))
			return;
		roles.add(roleName);
		Object role = securityData == null ? null : securityData.getRole(roleName);
		if (role instanceof Role) {
			Vector parents = ((Role) role).getParentRoleNames();
			for (int i = 0; parents != null && i < parents.size(); i++)
				collectRole((String) parents.get(i), roles);
		}
	}

	/** Adds the group, its parent groups, and the roles given to them. */
	private void collectGroup(String groupName, Vector groups, Vector roles) {
		// The same guard applies to groups, so a parent cycle ends. collectRole's own guard means
		// a role given to several groups is collected only once.
		if (groupName == null || groups.contains(groupName))
			return;
		groups.add(groupName);
		Object group = securityData == null ? null : securityData.getGroup(groupName);
		if (group instanceof Group) {
			Vector v = ((Group) group).getRoleNames();
			for (int i = 0; v != null && i < v.size(); i++)
				collectRole((String) v.get(i), roles);
			v = ((Group) group).getParentGroupNames();
			for (int i = 0; v != null && i < v.size(); i++)
				collectGroup((String) v.get(i), groups, roles);
		}
	}

	public String toString() {
		return name + "[users=" + userEntries + ", roles=" + roleEntries + ", groups=" + groupEntries + "]";
	}
}
