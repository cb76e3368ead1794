/*
 * Holds one role of a realm: its name, flags, description, type and four lists of names
 * (sub-roles, parent roles, groups and users). All four add methods go through one synchronized
 * helper that skips a name already present, so each list keeps a name at most once, in the order
 * it was first added. The getters hand out copies taken under the same lock, so a caller can
 * neither change the lists nor see one change while it is being copied.
 */
package jet.server.jrc.security;

import java.io.Serializable;
import java.util.Vector;

import jet.server.intf.security.Role;

/**
 * A role of a realm with the names of its sub-roles, parent roles, groups and users.
 */
public class RoleImpl implements Role, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private boolean buildin;
	private String description;
	private int type;
	/**
	 * Each list is changed only under the instance lock, through add, so a lookup or copy never
	 * meets a half-done add.
	 */
	private final Vector subRoles = new Vector();
	private final Vector parentRoles = new Vector();
	private final Vector groups = new Vector();
	private final Vector subUsers = new Vector();

	public RoleImpl(String name, boolean buildin, String description, int type) {
		this.name = name;
		this.buildin = buildin;
		this.description = description;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/**
	 * The copy is taken under the lock, so a concurrent add cannot change the vector while it is
	 * copied; changes to the result do not reach the role.
	 */
	public synchronized Vector getParentRoleNames() {
		return new Vector(parentRoles);
	}

	public synchronized Vector getSubRoleNames() {
		return new Vector(subRoles);
	}

	public void addSubRole(String name) {
		add(subRoles, name);
	}

	public void addParentRole(String name) {
		add(parentRoles, name);
	}

	public void addGroup(String name) {
		add(groups, name);
	}

	public void addSubUser(String name) {
		add(subUsers, name);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isBuildin() {
		return buildin;
	}

	public void setBuildin(boolean buildin) {
		this.buildin = buildin;
	}

	public synchronized boolean isHaveSubRole(String name) {
		return subRoles.contains(name);
	}

	public synchronized boolean isHaveGroup(String name) {
		return groups.contains(name);
	}

	public synchronized boolean isHaveSubUser(String name) {
		return subUsers.contains(name);
	}

	/**
	 * The lock makes the contains-then-add pair atomic for all four lists; without it two threads
	 * adding the same name could both pass the check and store it twice. Adding a name that is
	 * already there does nothing.
	 */
	private synchronized void add(Vector v, String name) {
		if (!v.contains(name))
			v.add(name);
	}

	public String toString() {
		return "Role[" + name + "]";
	}
}
