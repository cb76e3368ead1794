package jet.server.intf.security;

import java.util.Vector;

import jet.cs.jacl.BaseGroup;

/**
 * A group of a realm, with its sub-groups, parent groups, roles and users.
 */
public interface Group extends BaseGroup {
	String getName();

	Vector getRoleNames();

	Vector getParentGroupNames();

	Vector getSubGroupNames();

	void addSubGroup(String name);

	void addParentGroup(String name);

	void addRole(String name);

	void addUser(String name);

	void setDescription(String description);

	void setType(int type);

	boolean isHaveSubGroup(String name);

	boolean isHaveUser(String name);
}
