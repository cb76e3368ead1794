package jet.server.intf.security;

import java.util.Date;
import java.util.Vector;

import jet.cs.jacl.BaseUser;

/**
 * A user of a realm, with the names of its groups and roles.
 */
public interface User extends BaseUser {
	String getName();

	void setName(String name);

	void addGroup(String groupName);

	void addParentRole(String roleName);

	/** The groups the user is in. */
	Vector getGroupNames();

	/** The roles given to the user directly. */
	Vector getParentRoleNames();

	void setFullName(String fullName);

	void setDescription(String description);

	void setEmail(String email);

	String getPassword();

	void setPassword(String password);

	void setCreateTime(Date time);

	void setLastModifyTime(Date time);

	void setBuildin(boolean buildin);

	void setEnableNullPS(boolean enable);

	void setNeverExpire(boolean neverExpire);

	void setAccountDisable(boolean disable);

	void setMinPSLength(int length);

	void setExpireTime(int days);

	void setAccessEventSuc(boolean b);

	void setAccessEventFail(boolean b);

	void setManagementEventSuc(boolean b);

	void setManagementEventFail(boolean b);

	void setNoAudit(boolean b);

	void setAuthType(int type);

	/** -1 unknown, 0 database, 1 directory. */
	void setLdapType(int type);
}
