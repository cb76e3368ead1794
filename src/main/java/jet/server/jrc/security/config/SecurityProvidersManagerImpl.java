/*
 * Builds the five database-backed providers over one SecurityStore in the constructor and hands
 * them out under the provider interfaces. Several interfaces return the same object: the
 * authentication provider also answers for authorization, the user, role and group providers each
 * answer for their own permission and privilege interfaces, and one relation provider answers for
 * all three relation interfaces. So every provider a manager hands out reads and writes through
 * the same store, and repeated calls return the same instances.
 */
package jet.server.jrc.security.config;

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
import jet.server.jrc.security.custom.db.AuthenticationProviderDBImpl;
import jet.server.jrc.security.custom.db.SecurityStore;
import jet.server.jrc.security.custom.db.group.GroupProviderDBImpl;
import jet.server.jrc.security.custom.db.relation.RelationProviderDBImpl;
import jet.server.jrc.security.custom.db.role.RoleProviderDBImpl;
import jet.server.jrc.security.custom.db.user.UserProviderDBImpl;

/**
 * The built-in providers, all on the security tables of the system database.
 */
public class SecurityProvidersManagerImpl implements SecurityProvidersManager {
	private final SecurityStore store;
	private final AuthenticationProviderDBImpl authProvider;
	private final UserProviderDBImpl userProvider;
	private final RoleProviderDBImpl roleProvider;
	private final GroupProviderDBImpl groupProvider;
	private final RelationProviderDBImpl relationProvider;

	/**
	 * The fields are final and filled here, so the providers exist from construction on and are
	 * never swapped.
	 */
	public SecurityProvidersManagerImpl(SecurityStore store) {
		this.store = store;
		authProvider = new AuthenticationProviderDBImpl(store);
		userProvider = new UserProviderDBImpl(store);
		roleProvider = new RoleProviderDBImpl(store);
		groupProvider = new GroupProviderDBImpl(store);
		relationProvider = new RelationProviderDBImpl(store);
	}

	/** The tables the providers read, for the administration of the realms. */
	public SecurityStore getStore() {
		// Not part of SecurityProvidersManager, so a caller needs this concrete type to reach the
		// store.
		return store;
	}

	public AuthenticationProvider getAuthenticationProvider() {
		return authProvider;
	}

	/**
	 * The same object as getAuthenticationProvider, seen through its authorization interface.
	 */
	public AuthorizationProvider getAuthorizationProvider() {
		return authProvider;
	}

	public UserProvider getUserProvider() {
		return userProvider;
	}

	/**
	 * The user provider itself: user data, permissions and privileges are served by one object.
	 */
	public UserPermissionProvider getUserPermissionProvider() {
		return userProvider;
	}

	public UserPrivilegeProvider getUserPrivilegeProvider() {
		return userProvider;
	}

	public RoleProvider getRoleProvider() {
		return roleProvider;
	}

	/**
	 * The role provider itself, as with the user provider.
	 */
	public RolePermissionProvider getRolePermissionProvider() {
		return roleProvider;
	}

	public RolePrivilegeProvider getRolePrivilegeProvider() {
		return roleProvider;
	}

	public GroupProvider getGroupProvider() {
		return groupProvider;
	}

	/**
	 * The group provider itself, through the interface method as it is named there.
	 */
	public GroupPermissionProvider getGroupPermissinProvider() {
		return groupProvider;
	}

	public GroupPrivilegeProvider getGroupPrivilegeProvider() {
		return groupProvider;
	}

	/**
	 * All three relation getters return this one provider, which works on the store's single
	 * relation table.
	 */
	public RoleGroupRelationProvider getRoleGroupRelationProvider() {
		return relationProvider;
	}

	public RoleUserRelationProvider getRoleUserRelationProvider() {
		return relationProvider;
	}

	public GroupUserRelationProvider getGroupUserRelationProvider() {
		return relationProvider;
	}
}
