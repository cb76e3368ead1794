/*
 * Gives out the providers a realm's security rests on: authentication and authorization, then a
 * provider, a permission provider and a privilege provider for each of users, roles and groups,
 * then the role-group, role-user and group-user relations. The contract does not require different
 * objects, and SecurityProvidersManagerImpl returns one object for several getters.
 */
package jet.server.jrc.security.config.intf;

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

/**
 * Hands out the 14 security providers of a realm.
 */
public interface SecurityProvidersManager {
	AuthenticationProvider getAuthenticationProvider();

	AuthorizationProvider getAuthorizationProvider();

	UserProvider getUserProvider();

	UserPermissionProvider getUserPermissionProvider();

	UserPrivilegeProvider getUserPrivilegeProvider();

	RoleProvider getRoleProvider();

	RolePermissionProvider getRolePermissionProvider();

	RolePrivilegeProvider getRolePrivilegeProvider();

	GroupProvider getGroupProvider();

	GroupPermissionProvider getGroupPermissinProvider();

	GroupPrivilegeProvider getGroupPrivilegeProvider();

	/**
	 * Relations between principals of different types only; no getter here covers sub-roles or
	 * sub-groups.
	 */
	RoleGroupRelationProvider getRoleGroupRelationProvider();

	RoleUserRelationProvider getRoleUserRelationProvider();

	GroupUserRelationProvider getGroupUserRelationProvider();
}
