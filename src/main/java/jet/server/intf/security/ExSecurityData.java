package jet.server.intf.security;

import java.security.acl.Permission;
import java.util.Vector;

import jet.cs.jacl.BaseGroup;
import jet.cs.jacl.BaseRole;
import jet.cs.jacl.BaseUser;
import jet.cs.jacl.JAcl;
import jet.server.api.custom.security.AuthenticationProvider;
import jet.server.api.custom.security.AuthorizationProvider;
import jet.server.api.custom.security.group.GroupPermissionProvider;
import jet.server.api.custom.security.group.GroupPrivilegeProvider;
import jet.server.api.custom.security.group.GroupProvider;
import jet.server.api.custom.security.relation.GroupUserRelationProvider;
import jet.server.api.custom.security.relation.RoleGroupRelationProvider;
import jet.server.api.custom.security.relation.RoleUserRelationProvider;
import jet.server.api.custom.security.role.RolePermissionProvider;
import jet.server.api.custom.security.role.RolePrivilegeProvider;
import jet.server.api.custom.security.role.RoleProvider;
import jet.server.api.custom.security.user.UserPermissionProvider;
import jet.server.api.custom.security.user.UserPrivilegeProvider;
import jet.server.api.custom.security.user.UserProvider;
import jet.server.jrc.security.config.intf.SecurityProvidersManager;

/**
 * The security data of one realm: its users, roles, groups and ACLs, and the providers they are
 * read from.
 */
public interface ExSecurityData {
	/** The cached user, built on a miss; null for an unknown user. */
	BaseUser getUser(String name);

	BaseRole getRole(String name);

	BaseGroup getGroup(String name);

	User[] getAllUsers();

	Role[] getAllRoles();

	Group[] getAllGroups();

	/** The user, refreshed from its provider when it was cached. */
	User getIntegrityUser(String name);

	Role getIntegrityRole(String name);

	Group getIntegrityGroup(String name);

	/** All users, for an administrator; empty for anyone else. */
	Vector getAllUsers(String adminName);

	Vector getAllRoles(String adminName);

	Vector getAllGroups(String adminName);

	/** The permission ACL of a resource. */
	JAcl getAcl(String resourcePath, int type);

	/** The realm-wide privilege ACL. */
	JAcl getExtendAcl();

	Permission[] getUserPermissions(String user, String resourcePath, int type);

	SecurityProvidersManager getSecurityProvidersManager();

	String getRealmName();

	AuthenticationProvider getAuthenticationProvider();

	AuthorizationProvider getAuthorizationProvider();

	UserProvider getUserProvider();

	UserPermissionProvider getUserPermissionProvider();

	UserPrivilegeProvider getUserPrivilegeProvider();

	GroupProvider getGroupProvider();

	GroupPermissionProvider getGroupPermissionProvider();

	GroupPrivilegeProvider getGroupPrivilegeProvider();

	RoleProvider getRoleProvider();

	RolePermissionProvider getRolePermissionProvider();

	RolePrivilegeProvider getRolePrivilegeProvider();

	RoleGroupRelationProvider getRoleGroupRelationProvider();

	RoleUserRelationProvider getRoleUserRelationProvider();

	GroupUserRelationProvider getGroupUserRelationProvider();

	/** Keeps one listener; a second call replaces the first. */
	void addUserFolderListener(UserFolderListener listener);
}
