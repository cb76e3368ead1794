package jet.server.intf.security;

import java.security.acl.Acl;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoSuchGroupException;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.api.exception.NoSuchUserException;

/**
 * The users, roles and groups of the active realm.
 */
public interface SecurityService {
	User getUser(String name) throws NoSuchUserException;

	boolean isAdminUser(String name);

	Role getRole(String name) throws NoSuchRoleException;

	Group getGroup(String name) throws NoSuchGroupException;

	/** The roles given to the user directly. */
	Vector getRolesNameByUser(String user) throws NoSuchUserException;

	Vector getGroupsNameByUser(String user) throws NoSuchUserException;

	Vector getUsersNameByGroup(String group) throws NoSuchGroupException;

	Vector getUsersNameByRole(String role) throws NoSuchRoleException;

	Vector getAllRolesName();

	Vector getAllGroupsName();

	/** The names of the realm's users for an administrator; none for anyone else. */
	Vector getAllUsers(String uid);

	/** The names of the realm's roles for an administrator; none for anyone else. */
	Vector getAllRoles(String uid);

	/** The access control list of a resource of that type (the node type). */
	Acl getAcl(String resourcePath, int type);

	/** The permission codes on the resource: user, role and group name to code. */
	Hashtable[] getPermissions(String resourcePath, int type) throws JRCustomerException;

	/** Replaces the permissions on the resource with those given, as getPermissions answers them. */
	void setPermissions(String resourcePath, int type, Hashtable[] perms) throws SQLException;
}
