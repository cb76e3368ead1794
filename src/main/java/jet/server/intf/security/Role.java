package jet.server.intf.security;

import java.util.Vector;

import jet.cs.jacl.BaseRole;

/**
 * A role of a realm, with its sub-roles, parent roles, groups and users.
 */
public interface Role extends BaseRole {
	String getName();

	Vector getParentRoleNames();

	Vector getSubRoleNames();

	void addSubRole(String name);

	void addParentRole(String name);

	void addGroup(String name);

	void addSubUser(String name);

	void setDescription(String description);

	void setType(int type);

	void setBuildin(boolean buildin);

	boolean isHaveSubRole(String name);

	boolean isHaveGroup(String name);

	boolean isHaveSubUser(String name);
}
