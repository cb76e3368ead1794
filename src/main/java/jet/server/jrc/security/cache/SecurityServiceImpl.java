package jet.server.jrc.security.cache;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Permission;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jet.cs.jacl.JAcl;
import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoSuchGroupException;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.api.exception.NoSuchUserException;
import jet.server.db.core.DatabaseImpl;
import jet.server.intf.security.ExSecurityData;
import jet.server.intf.security.Group;
import jet.server.intf.security.Role;
import jet.server.intf.security.SecurityService;
import jet.server.intf.security.User;
import jet.server.jrc.security.config.SecurityProvidersManagerImpl;
import jet.server.jrc.security.custom.SecurityUtil;
import jet.server.jrc.security.custom.db.AuthenticationProviderDBImpl;
import jet.server.jrc.security.custom.db.SecurityStore;
import jet.server.jrc.security.custom.db.role.RoleProviderDBImpl;
import jet.server.log.ServiceLogger;

/**
 * The security service of a realm over its CachedSecurityDataImpl: look-ups, permission checks,
 * and the administration of users, roles, groups and permissions in the built-in providers' tables.
 * A change drops the cached entries it touches, so they are built again from the tables.
 */
public class SecurityServiceImpl implements SecurityService {
	private final CachedSecurityDataImpl data;
	private final SecurityStore store;
	private final String realm;

	public SecurityServiceImpl(CachedSecurityDataImpl data, SecurityStore store) {
		this.data = data;
		this.store = store;
		this.realm = data.getRealmName();
	}

	/**
	 * Opens the security of the realm on the system database: the built-in providers, the
	 * administrator role and, when it is missing and a password is set, the administrator.
	 */
	public static SecurityServiceImpl start(String realm, DatabaseImpl db, String adminUser, String adminPassword)
			throws SQLException {
		SecurityStore store = new SecurityStore(db);
		createAdministrator(store, realm, adminUser, adminPassword);
		SecurityProvidersManagerImpl providers = new SecurityProvidersManagerImpl(store);
		return new SecurityServiceImpl(new CachedSecurityDataImpl(realm, providers), store);
	}

	/** Creates the built-in administrator role, and the administrator if it is missing. */
	static void createAdministrator(SecurityStore store, String realm, String adminUser, String adminPassword)
			throws SQLException {
		String role = AuthenticationProviderDBImpl.ADMIN_ROLE;
		Properties props = new Properties();
		props.setProperty(RoleProviderDBImpl.TAG_ROLE_DB_BUILDIN, "true");
		props.setProperty(RoleProviderDBImpl.TAG_ROLE_DESCRIPTION, "Administrators of the realm");
		store.addPrincipal(realm, SecurityStore.ROLE, role, props);
		if (adminUser == null || adminUser.trim().length() == 0) {
			ServiceLogger.logError("No administrator of realm " + realm + ": admin.user is not set", 3);
			return;
		}
		adminUser = adminUser.trim();
		if (store.exists(realm, SecurityStore.USER, adminUser)) {
			ServiceLogger.logDebug("Administrator " + adminUser + " of realm " + realm + " found", 3);
			return;
		}
		if (adminPassword == null || adminPassword.length() == 0) {
			ServiceLogger.logError("No administrator of realm " + realm + " created: admin.password is not set", 3);
			return;
		}
		props = new Properties();
		props.setProperty("user_password", adminPassword);
		props.setProperty("user_db_buildin", "true");
		props.setProperty("user_db_ldapType", "false");
		store.addPrincipal(realm, SecurityStore.USER, adminUser, props);
		store.addRelation(realm, SecurityStore.ROLE_USER, role, adminUser);
		ServiceLogger.logDebug("Administrator " + adminUser + " of realm " + realm + " created", 3);
	}

	/** The realm's cached security data. */
	public ExSecurityData getSecurityData() {
		return data;
	}

	public User getUser(String name) throws NoSuchUserException {
		User user = (User) data.getUser(name);
		if (user == null)
			throw new NoSuchUserException(name);
		return user;
	}

	public boolean isAdminUser(String name) {
		return data.getAuthenticationProvider().isAdminUser(realm, name);
	}

	public Role getRole(String name) throws NoSuchRoleException {
		Role role = (Role) data.getRole(name);
		if (role == null)
			throw new NoSuchRoleException(name);
		return role;
	}

	public Group getGroup(String name) throws NoSuchGroupException {
		Group group = (Group) data.getGroup(name);
		if (group == null)
			throw new NoSuchGroupException(name);
		return group;
	}

	public Vector getRolesNameByUser(String user) throws NoSuchUserException {
		return getUser(user).getParentRoleNames();
	}

	public Vector getGroupsNameByUser(String user) throws NoSuchUserException {
		return getUser(user).getGroupNames();
	}

	public Vector getUsersNameByGroup(String group) throws NoSuchGroupException {
		try {
			return list(data.getGroupUserRelationProvider().getSubUsers(realm, group));
		} catch (JRCustomerException e) {
			ServiceLogger.logError(e, 3);
			return new Vector();
		}
	}

	public Vector getUsersNameByRole(String role) throws NoSuchRoleException {
		try {
			return list(data.getRoleUserRelationProvider().getUsersByRole(realm, role));
		} catch (JRCustomerException e) {
			ServiceLogger.logError(e, 3);
			return new Vector();
		}
	}

	public Vector getAllRolesName() {
		try {
			return list(data.getRoleProvider().getAllRoles(realm));
		} catch (JRCustomerException e) {
			ServiceLogger.logError(e, 3);
			return new Vector();
		}
	}

	public Vector getAllGroupsName() {
		try {
			return list(data.getGroupProvider().getAllGroups(realm));
		} catch (JRCustomerException e) {
			ServiceLogger.logError(e, 3);
			return new Vector();
		}
	}

	public Vector getAllUsers(String uid) {
		return names(data.getAllUsers(uid));
	}

	public Vector getAllRoles(String uid) {
		return names(data.getAllRoles(uid));
	}

	private static Vector names(Vector principals) {
		Vector v = new Vector();
		for (int i = 0; i < principals.size(); i++)
			v.add(((Principal) principals.get(i)).getName());
		return v;
	}

	public Acl getAcl(String resourcePath, int type) {
		return data.getAcl(resourcePath, type);
	}

	/**
	 * Whether the user holds the permission on the resource: an administrator always does,
	 * anyone else as the resource's ACL says, through the user's roles and groups too.
	 */
	public boolean checkPermission(String user, String resourcePath, int type, Permission perm)
			throws NoSuchUserException {
		User u = getUser(user);
		if (isAdminUser(user))
			return true;
		JAcl acl = data.getAcl(resourcePath, type);
		return acl != null && acl.checkPermission(u, perm);
	}

	/** Whether the user holds the realm-wide privilege; an administrator holds them all. */
	public boolean checkPrivilege(String user, Permission privilege) throws NoSuchUserException {
		User u = getUser(user);
		if (isAdminUser(user))
			return true;
		JAcl acl = data.getExtendAcl();
		return acl != null && acl.checkPermission(u, privilege);
	}

	/** The permission codes on the resource: user, role and group name to code (a String). */
	public Hashtable[] getPermissions(String resourcePath, int type) throws JRCustomerException {
		return new Hashtable[] { data.getUserPermissionProvider().getUserPermissions(realm, resourcePath, type),
				data.getRolePermissionProvider().getRolePermissions(realm, resourcePath, type),
				data.getGroupPermissionProvider().getGroupPermissions(realm, resourcePath, type) };
	}

	/**
	 * Replaces the permissions on the resource with those given: user, role and group name to
	 * permission code (a String or an Integer); a missing or null table gives none.
	 */
	public void setPermissions(String resourcePath, int type, Hashtable[] perms) throws SQLException {
		synchronized (store) {
			store.clearPermissions(realm, resourcePath, type);
			int[] ptypes = { SecurityStore.USER, SecurityStore.ROLE, SecurityStore.GROUP };
			for (int i = 0; perms != null && i < perms.length && i < ptypes.length; i++) {
				if (perms[i] == null)
					continue;
				for (Iterator it = perms[i].keySet().iterator(); it.hasNext();) {
					String name = (String) it.next();
					store.setPermission(realm, ptypes[i], name, resourcePath, type, String.valueOf(perms[i].get(name)));
				}
			}
		}
		data.securityCache.removeAcl(SecurityUtil.createAclName(resourcePath, type));
	}

	/** Replaces the realm-wide privileges of a user, role or group (SecurityStore.USER, ROLE, GROUP). */
	public void setPrivileges(int principalType, String name, String[] privileges) throws SQLException {
		store.setPrivileges(realm, principalType, name, privileges);
		data.securityCache.updateExtendAcl(null);
	}

	/** Creates a user; false if it exists. */
	public boolean createUser(String name, String password, Properties props) throws SQLException {
		Properties p = new Properties();
		if (props != null)
			p.putAll(props);
		if (password != null)
			p.setProperty("user_password", password);
		if (p.getProperty("user_db_ldapType") == null)
			p.setProperty("user_db_ldapType", "false");
		return store.addPrincipal(realm, SecurityStore.USER, name, p);
	}

	/** Sets a field of the user (user_never_expire, user_expire_time, ...); null removes it. */
	public void setUserProperty(String user, String key, String value) throws SQLException {
		store.setProperty(realm, SecurityStore.USER, user, key, value);
		data.securityCache.removeUser(user);
	}

	public boolean createRole(String name, String description) throws SQLException {
		Properties p = new Properties();
		p.setProperty(RoleProviderDBImpl.TAG_ROLE_DESCRIPTION, description == null ? "" : description);
		return store.addPrincipal(realm, SecurityStore.ROLE, name, p);
	}

	public boolean createGroup(String name, String description) throws SQLException {
		Properties p = new Properties();
		p.setProperty("group_description", description == null ? "" : description);
		return store.addPrincipal(realm, SecurityStore.GROUP, name, p);
	}

	/** Gives the role to the user. */
	public void addUserToRole(String user, String role) throws SQLException {
		store.addRelation(realm, SecurityStore.ROLE_USER, role, user);
		data.securityCache.removeUser(user);
		data.securityCache.removeRole(role);
	}

	public void addUserToGroup(String user, String group) throws SQLException {
		store.addRelation(realm, SecurityStore.GROUP_USER, group, user);
		data.securityCache.removeUser(user);
		data.securityCache.removeGroup(group);
	}

	/** Gives the role to the group, and so to its users. */
	public void addRoleToGroup(String role, String group) throws SQLException {
		store.addRelation(realm, SecurityStore.ROLE_GROUP, role, group);
		data.securityCache.removeRole(role);
		data.securityCache.removeGroup(group);
	}

	/** Makes child a sub-role of parent: the child's users inherit the parent's permissions. */
	public void addSubRole(String parent, String child) throws SQLException {
		store.addRelation(realm, SecurityStore.ROLE_SUBROLE, parent, child);
		data.securityCache.removeRole(parent);
		data.securityCache.removeRole(child);
	}

	/** Makes child a sub-group of parent: the child's users inherit the parent's permissions. */
	public void addSubGroup(String parent, String child) throws SQLException {
		store.addRelation(realm, SecurityStore.GROUP_SUBGROUP, parent, child);
		data.securityCache.removeGroup(parent);
		data.securityCache.removeGroup(child);
	}

	private static Vector list(Iterator it) {
		Vector v = new Vector();
		while (it != null && it.hasNext())
			v.add(it.next());
		return v;
	}
}
