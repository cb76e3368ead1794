/*
 * Caches a realm's users, roles, groups and ACLs by name, each in an access-ordered LinkedHashMap
 * that lru caps at a fixed size. A get counts as a use, so the entry read longest ago is dropped
 * first when a table is full. Every public method is synchronized on the cache, because in access
 * order even a get reorders the map. The extend ACL is a single field outside these limits.
 */
package jet.server.jrc.security.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import jet.cs.jacl.JAcl;
import jet.server.intf.security.Group;
import jet.server.intf.security.Role;
import jet.server.intf.security.User;

/**
 * The users, roles, groups and ACLs of a realm by name, each table bounded and dropping the entry
 * used least recently; the realm's extend ACL has its own slot.
 */
public class SecurityCache {
	/**
	 * The size used when no sizes are given or a size is zero or negative.
	 */
	private static final int DEFAULT_SIZE = 1000;

	private final Map users;
	private final Map roles;
	private final Map groups;
	private final Map acls;
	private JAcl extendAcl;

	public SecurityCache() {
		this(DEFAULT_SIZE, DEFAULT_SIZE, DEFAULT_SIZE, DEFAULT_SIZE);
	}

	public SecurityCache(int userSize, int roleSize, int groupSize, int aclSize) {
		users = lru(userSize);
		roles = lru(roleSize);
		groups = lru(groupSize);
		acls = lru(aclSize);
	}

	/**
	 * Synchronized although it only reads, because a get in an access-ordered map moves the entry
	 * to the end.
	 */
	public synchronized User getUser(String name) {
		return (User) users.get(name);
	}

	/**
	 * The entry is keyed by the user's own name, so it replaces a cached user of the same name.
	 */
	public synchronized void updateUser(User user) {
		users.put(user.getName(), user);
	}

	public synchronized void removeUser(String name) {
		users.remove(name);
	}

	public synchronized Role getRole(String name) {
		return (Role) roles.get(name);
	}

	public synchronized void updateRole(Role role) {
		roles.put(role.getName(), role);
	}

	public synchronized void removeRole(String name) {
		roles.remove(name);
	}

	public synchronized Group getGroup(String name) {
		return (Group) groups.get(name);
	}

	public synchronized void updateGroup(Group group) {
		groups.put(group.getName(), group);
	}

	public synchronized void removeGroup(String name) {
		groups.remove(name);
	}

	public synchronized JAcl getAcl(String aclName) {
		return (JAcl) acls.get(aclName);
	}

	public synchronized void updateAcl(JAcl acl) {
		acls.put(acl.getName(), acl);
	}

	public synchronized void removeAcl(String aclName) {
		acls.remove(aclName);
	}

	public synchronized JAcl getExtendAcl() {
		return extendAcl;
	}

	/** Sets the extend ACL; null drops it. */
	public synchronized void updateExtendAcl(JAcl acl) {
		extendAcl = acl;
	}

	/**
	 * A size of zero or below falls back to DEFAULT_SIZE, so a table is always bounded.
	 */
	private static Map lru(final int size) {
		final int max = size > 0 ? size : DEFAULT_SIZE;
		// The true flag orders entries by access, not insertion: each get or put moves the entry
		// to the end.
		return new LinkedHashMap(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			// Checked after every put: with max 2, putting a then b, reading a, then putting c
			// drops b, the entry read longest ago.
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > max;
			}
		};
	}
}
