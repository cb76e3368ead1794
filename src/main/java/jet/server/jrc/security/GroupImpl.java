/*
 * Holds a group's fixed name and built-in flag, a changeable description and type, and four lists
 * of names. The add methods skip names already present, so each list holds a name at most once,
 * and the getters return copies, so callers cannot change the lists through them.
 */
package jet.server.jrc.security;

import java.io.Serializable;
import java.util.Vector;

import jet.server.intf.security.Group;

/**
 * A group of a realm with the names of its sub-groups, parent groups, roles and users.
 */
public class GroupImpl implements Group, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final boolean buildin;
	private String description;
	private int type;
	private final Vector subGroups = new Vector();
	private final Vector parentGroups = new Vector();
	private final Vector roles = new Vector();
	private final Vector users = new Vector();

	public GroupImpl(String name, boolean buildin, String description, int type) {
		this.name = name;
		this.buildin = buildin;
		this.description = description;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public synchronized Vector getRoleNames() {
		return new Vector(roles);
	}

	public synchronized Vector getParentGroupNames() {
		return new Vector(parentGroups);
	}

	public synchronized Vector getSubGroupNames() {
		return new Vector(subGroups);
	}

	/**
	 * Only this group's list changes; the named group's parent list is not touched.
	 */
	public void addSubGroup(String name) {
		add(subGroups, name);
	}

	public void addParentGroup(String name) {
		add(parentGroups, name);
	}

	public void addRole(String name) {
		add(roles, name);
	}

	/**
	 * The user list has no getter; it is read only through isHaveUser.
	 */
	public void addUser(String name) {
		add(users, name);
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

	public synchronized boolean isHaveSubGroup(String name) {
		return subGroups.contains(name);
	}

	public synchronized boolean isHaveUser(String name) {
		return users.contains(name);
	}

	/**
	 * The check and the add run under one lock on the group, so two threads adding the same name
	 * cannot both add it.
	 */
	private synchronized void add(Vector v, String name) {
		if (!v.contains(name))
			v.add(name);
	}

	public String toString() {
		return "Group[" + name + "]";
	}
}
