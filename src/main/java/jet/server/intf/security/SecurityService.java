package jet.server.intf.security;

import java.util.Vector;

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
}
