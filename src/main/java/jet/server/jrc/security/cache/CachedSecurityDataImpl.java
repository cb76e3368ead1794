/*
 * Serves the users, roles, groups and access-control lists of one realm, which an ExSecurityData
 * caller asks for by name. The data comes from pluggable providers fetched once from a
 * SecurityProvidersManager, and the built objects are kept in a shared SecurityCache. Each lookup
 * checks the cache first and builds from the providers on a miss; the integrity variants also
 * re-read the scalar fields of a cached hit. Construction sizes the cache, fetches the providers,
 * then preloads every role and after that every group, so later relation scans can answer from
 * cached objects. Most provider failures are logged and turn into a null result, a skipped name or
 * a missing relation list rather than an exception.
 */
package jet.server.jrc.security.cache;

import java.security.Principal;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jet.JSRuntimeException;
import jet.cs.jacl.BaseGroup;
import jet.cs.jacl.BaseRole;
import jet.cs.jacl.BaseUser;
import jet.cs.jacl.JAcl;
import jet.cs.jacl.JAclEntry;
import jet.cs.jacl.JAclEntryImpl;
import jet.cs.jacl.JAclImpl;
import jet.server.ServerEnv;
import jet.server.api.custom.JRCustomerException;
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
import jet.server.api.exception.NoSuchGroupException;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.api.exception.NoSuchUserException;
import jet.server.intf.security.ExSecurityData;
import jet.server.intf.security.Group;
import jet.server.intf.security.Role;
import jet.server.intf.security.User;
import jet.server.intf.security.UserFolderListener;
import jet.server.jrc.security.GroupImpl;
import jet.server.jrc.security.PermissionUtil;
import jet.server.jrc.security.RoleImpl;
import jet.server.jrc.security.UserImpl;
import jet.server.jrc.security.config.intf.SecurityProvidersManager;
import jet.server.jrc.security.custom.SecurityUtil;
import jet.server.jrc.security.custom.db.group.GroupProviderDBImpl;
import jet.server.jrc.security.custom.db.role.RoleProviderDBImpl;
import jet.server.log.ServiceLogger;

/**
 * Every public lookup funnels into the private build and refresh methods below, which read
 * properties and relation lists for the configured realm from the providers held in the protected
 * fields.
 */
public class CachedSecurityDataImpl
    implements ExSecurityData
{

    /**
     * The calls run in a fixed order. The cache must exist before anything is loaded into it, and
     * the provider fields must be filled before the first provider call. Roles are preloaded
     * before groups, so that getRolesOfGroup, called while each group is built, finds every role
     * in the cache and reads its group set instead of calling the relation provider.
     */
    public CachedSecurityDataImpl(String realm, SecurityProvidersManager providersManager)
    {
        realmName = realm;
        securityProvidersManager = providersManager;
        initSecurityCache();
        initProviders();
        // While roles are preloaded one by one, each role already cached answers parent-role scans
        // from memory, and roles not yet reached fall back to the provider.
        loadRolesIntoCache();
        loadGroupsIntoCache();
    }

    public SecurityProvidersManager getSecurityProvidersManager()
    {
        return securityProvidersManager;
    }

    /**
     * Returns the cached user unchanged on a hit; unlike getIntegrityUser it does not re-read
     * properties. On a miss the user is built from the providers and cached. A null result (no
     * such user, empty properties or a provider failure) is not cached, so the next call queries
     * the providers again.
     */
    public BaseUser getUser(String name)
    {
        User user1 = securityCache.getUser(name);
        if(user1 == null)
        {
            user1 = buildUser(name);
            if(user1 != null)
                securityCache.updateUser(user1);
        }
        return user1;
    }

    /**
     * Same cache-first pattern as getUser. Passing null to buildRole makes its parent-role scan
     * fetch the full role list from the provider.
     */
    public BaseRole getRole(String name)
    {
        Role role1 = securityCache.getRole(name);
        if(role1 == null)
        {
            role1 = buildRole(null, name);
            if(role1 != null)
                securityCache.updateRole(role1);
        }
        return role1;
    }

    /**
     * Same cache-first pattern as getRole; a group that fails to build is returned as null and not
     * cached.
     */
    public BaseGroup getGroup(String name)
    {
        Group group1 = securityCache.getGroup(name);
        if(group1 == null)
        {
            group1 = buildGroup(null, name);
            if(group1 != null)
                securityCache.updateGroup(group1);
        }
        return group1;
    }

    /**
     * Names come from the provider, and each one goes through getIntegrityUser, so cached users
     * are refreshed and uncached ones are built and cached. A provider failure is logged and
     * yields an empty array, and names that build to null are left out.
     */
    public User[] getAllUsers()
    {
        Vector users = new Vector();
        Iterator iterator = null;
        try	{
            iterator = userProvider.getAllUsers(realmName);
        }   catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }

        if(iterator != null)
            for(; iterator.hasNext(); )
            {
                // The provider's iterator must yield Strings; any other element type throws
                // ClassCastException here, and this method does not catch it.
                String name = (String)iterator.next();
                User user1 = getIntegrityUser(name);
                if(user1 != null)
                    users.add(user1);
            }

        return (User[])users.toArray(new User[users.size()]);
    }

    /**
     * Same flow as getAllUsers, with getIntegrityRole refreshing the description, type and
     * built-in flag of each cached role.
     */
    public Role[] getAllRoles()
    {
        Vector roles = new Vector();
        Iterator iterator = null;
        try	{
            iterator = roleProvider.getAllRoles(realmName);
        }   catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }

        if(iterator != null)
            for(; iterator.hasNext(); )
            {
                String name = (String)iterator.next();
                Role role1 = getIntegrityRole(name);
                if(role1 != null)
                    roles.add(role1);
            }

        return (Role[])roles.toArray(new Role[roles.size()]);
    }

    /**
     * Same flow as getAllUsers, with getIntegrityGroup refreshing the description and type of each
     * cached group.
     */
    public Group[] getAllGroups()
    {
        Vector groups = new Vector();
        Iterator iterator = null;
        try	{
            iterator = groupProvider.getAllGroups(realmName);
        } catch(JRCustomerException e){
            ServiceLogger.logError(e);
        }

        if(iterator != null)
            for(; iterator.hasNext(); )
            {
                String name = (String)iterator.next();
                Group group1 = getIntegrityGroup(name);
                if(group1 != null)
                    groups.add(group1);
            }

        return (Group[])groups.toArray(new Group[groups.size()]);
    }

    /**
     * On a cache hit, refreshUser rewrites only the scalar fields from the provider; the group and
     * role memberships recorded when the user was built stay as they were. If the refresh fails or
     * finds empty properties, the cached user is still returned unchanged.
     */
    public User getIntegrityUser(String name)
    {
        User user1 = securityCache.getUser(name);
        if(user1 == null)
        {
            user1 = buildUser(name);
            if(user1 != null)
                securityCache.updateUser(user1);
        } else
        {
            refreshUser(user1);
        }
        return user1;
    }

    /**
     * A cached role has only its description, type and built-in flag refreshed; its sub-roles,
     * parents, groups and users are kept from build time.
     */
    public Role getIntegrityRole(String name)
    {
        Role role1 = securityCache.getRole(name);
        if(role1 == null)
        {
            role1 = buildRole(null, name);
            if(role1 != null)
                securityCache.updateRole(role1);
        } else
        {
            refreshRole(role1);
        }
        return role1;
    }

    /**
     * A cached group has only its description and type refreshed; its relations and built-in flag
     * are left untouched.
     */
    public Group getIntegrityGroup(String name)
    {
        Group group1 = securityCache.getGroup(name);
        if(group1 == null)
        {
            group1 = buildGroup(null, name);
            if(group1 != null)
                securityCache.updateGroup(group1);
        } else
        {
            refreshGroup(group1);
        }
        return group1;
    }

    /**
     * ACLs are cached under SecurityUtil.createAclName(resourcePath, type). A null result is not
     * cached, so the build is tried again on the next call.
     */
    public JAcl getAcl(String resourcePath, int type)
    {
        String aclName = SecurityUtil.createAclName(resourcePath, type);
        JAcl jacl = securityCache.getAcl(aclName);
        if(jacl == null)
        {
            // createAcl gives null only when all three permission providers fail or return null
            // tables. In that case nothing is cached and the next call retries.
            jacl = createAcl(resourcePath, type);
            if(jacl != null)
                securityCache.updateAcl(jacl);
        }
        return jacl;
    }

    /**
     * Holds a single realm-wide privilege ACL in its own cache slot, built by the no-argument
     * getAcl under the fixed name used there.
     */
    public JAcl getExtendAcl()
    {
        JAcl jacl = securityCache.getExtendAcl();
        if(jacl == null)
        {
            jacl = getAcl();
            if(jacl != null)
                securityCache.updateExtendAcl(jacl);
        }
        return jacl;
    }

    public Permission[] getUserPermissions(String user, String resourcePath, int type) {
        return new Permission[0];
    }

    /**
     * Gated on isAdminUser for the realm. A non-admin name and a provider failure both produce an
     * empty Vector. Each name that passes goes through getIntegrityUser, exactly as in the array
     * version.
     */
    public Vector getAllUsers(String adminName)
    {
        Vector users = new Vector();
        if(!authenticationProvider.isAdminUser(realmName, adminName))
        {
            return users;
        } else
        {
            Iterator iterator = null;
            try	{
                iterator = userProvider.getAllUsers(realmName);
            }   catch (JRCustomerException e) {
                ServiceLogger.logError(e);
            }

            if(iterator != null)
                for(; iterator.hasNext(); )
                {
                    String name = (String)iterator.next();
                    User user1 = getIntegrityUser(name);
                    if(user1 != null)
                        users.add(user1);
                }

        }
        return users;
    }

    /**
     * Admin-gated variant of getAllRoles; a non-admin name gets an empty Vector and no provider
     * call is made.
     */
    public Vector getAllRoles(String adminName)
    {
        Vector roles = new Vector();
        if(!authenticationProvider.isAdminUser(realmName, adminName))
        {
            return roles;
        } else
        {
            Iterator iterator = null;
            try	{
                iterator = roleProvider.getAllRoles(realmName);
            }   catch (JRCustomerException e) {
                ServiceLogger.logError(e);
            }

            if(iterator != null)
                for(; iterator.hasNext(); )
                {
                    String name = (String)iterator.next();
                    Role role1 = getIntegrityRole(name);
                    if(role1 != null)
                        roles.add(role1);
                }

        }
        return roles;
    }

    /**
     * Admin-gated variant of getAllGroups; a non-admin name gets an empty Vector and no provider
     * call is made.
     */
    public Vector getAllGroups(String adminName)
    {
        Vector groups = new Vector();
        if(!authenticationProvider.isAdminUser(realmName, adminName))
        {
            return groups;
        } else
        {
            Iterator iterator = null;
            try	{
                iterator = groupProvider.getAllGroups(realmName);
            }   catch (JRCustomerException e) {
                ServiceLogger.logError(e);
            }

            if(iterator != null)
                for(; iterator.hasNext(); )
                {
                    String name = (String)iterator.next();
                    Group group1 = getIntegrityGroup(name);
                    if(group1 != null)
                        groups.add(group1);
                }

        }
        return groups;
    }

    /**
     * The four sizes come from ServerEnv. Any exception while reading them or constructing the
     * cache falls back to the no-argument SecurityCache and its own sizing. Nothing is logged in
     * that case.
     */
    private void initSecurityCache()
    {
        try
        {
            int userCacheSize = ServerEnv.getSecurityUserCacheSize();
            int roleCacheSize = ServerEnv.getSecurityRoleCacheSize();
            int groupCacheSize = ServerEnv.getSecurityGroupCacheSize();
            int protectionCacheSize = ServerEnv.getSecurityProtectionCacheSize();
            securityCache = new SecurityCache(userCacheSize, roleCacheSize, groupCacheSize, protectionCacheSize);
        }
        catch(Exception exception)
        {
            securityCache = new SecurityCache();
        }
    }

    /**
     * Each provider is fetched once and kept in a field; no later call asks the manager again.
     * Only ClassCastException is caught here, and it is logged and rethrown as JSRuntimeException,
     * so construction fails instead of leaving a partly wired object.
     */
    private void initProviders()
    {
        try
        {
            authenticationProvider = securityProvidersManager.getAuthenticationProvider();
            authorizationProvider = securityProvidersManager.getAuthorizationProvider();
            userProvider = securityProvidersManager.getUserProvider();
            userPermissionProvider = securityProvidersManager.getUserPermissionProvider();
            userPrivilegeProvider = securityProvidersManager.getUserPrivilegeProvider();
            roleProvider = securityProvidersManager.getRoleProvider();
            rolePermissionProvider = securityProvidersManager.getRolePermissionProvider();
            rolePrivilegeProvider = securityProvidersManager.getRolePrivilegeProvider();
            groupProvider = securityProvidersManager.getGroupProvider();
            groupPermissionProvider = securityProvidersManager.getGroupPermissinProvider();
            groupPrivilegeProvider = securityProvidersManager.getGroupPrivilegeProvider();
            roleGroupRelationProvider = securityProvidersManager.getRoleGroupRelationProvider();
            roleUserRelationProvider = securityProvidersManager.getRoleUserRelationProvider();
            groupUserRelationProvider = securityProvidersManager.getGroupUserRelationProvider();
        }
        catch(ClassCastException classcastexception)
        {
            ServiceLogger.logError(classcastexception);
            throw new JSRuntimeException(classcastexception);
        }
    }

    /**
     * Each role is built with a null name iterator, so every buildRole call fetches the full role
     * list again for its parent scan. For 10 roles that is 11 getAllRoles calls: one here and one
     * per role. A provider failure on the first list is logged and nothing is preloaded.
     */
    private void loadRolesIntoCache()
    {
        Iterator iterator = null;
        try {
            iterator = roleProvider.getAllRoles(realmName);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        if(iterator != null)
            for(; iterator.hasNext(); )
            {
                String name = (String) iterator.next();
                Role role1 = buildRole(null, name);
                if(role1 != null)
                    securityCache.updateRole(role1);
            }
    }

    /**
     * The allRoleNames argument only feeds the parent-role scan; every caller here passes null.
     * The four relation lists (sub-roles, parents, groups, users) are fetched independently. A
     * failure in one is logged and leaves that list null, so the role can still be returned with
     * some relations missing.
     */
    private Role buildRole(Iterator allRoleNames, String name)
    {
        Properties properties;
        try {
            properties = roleProvider.getRoleProperties(realmName, name);
        } catch (JRCustomerException e) {
            // A provider failure is logged as an error, while a missing role is an expected
            // outcome and is logged only at debug level; both give null.
            ServiceLogger.logError(e, 3);
            return null;
        }
        catch (NoSuchRoleException e) {
            ServiceLogger.logDebug(e.getMessage(), 6);
            return null;
        }
        // Empty properties are treated the same as a missing role, so a role with no properties at
        // all is never built.
        if(properties == null || properties.size() == 0)
            return null;

        String description = properties.getProperty("role_description", "");
        boolean isBuildin = false;
        // The type is 1 when the database-type tag is "true" in any case, and 0 otherwise. For
        // example "TRUE" gives 1, while an absent tag or "yes" gives 0. The built-in flag follows
        // the same rule.
        int type = 0;
        String dbType = properties.getProperty(RoleProviderDBImpl.TAG_ROLE_DB_TYPE);
        boolean isDbType = false;
        if(dbType != null && dbType.equalsIgnoreCase("true"))
            isDbType = true;
        if(isDbType)
            type = 1;
        String buildin = properties.getProperty(RoleProviderDBImpl.TAG_ROLE_DB_BUILDIN);
        if(buildin != null && buildin.equalsIgnoreCase("true"))
            isBuildin = true;
        Role role1 = new RoleImpl(name, isBuildin, description, type);
        Iterator subRoleNames = null;
        Iterator parentRoleNames = null;
        Iterator groupNames = null;
        Iterator userNames = null;
        try {
            subRoleNames = roleProvider.getSubRoles(realmName, name);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        }
        // Parent roles are found by scanning other roles. When allRoleNames is null, the full role
        // list is fetched from the provider.
        try {
            // An exception from any single role in the scan aborts the whole scan, so the role is
            // built with no parent roles rather than with a partial list.
            parentRoleNames = getParentRoleNames(allRoleNames, name);
        } catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        }
        catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }

        try {
            groupNames = roleGroupRelationProvider.getGroupsByRole(realmName, name);
        } catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            userNames = roleUserRelationProvider.getUsersByRole(realmName, name);
        } catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        // From here on, every related name costs one more property lookup, and it is kept only
        // when the lookup returns non-empty properties. Names whose lookup throws are skipped
        // silently, which drops references to roles, groups or users that no longer exist.
        if(subRoleNames != null)
        {
            while(subRoleNames.hasNext()) 
            {
                String subRoleName = (String)subRoleNames.next();
                try {
                    // The properties variable is reused as scratch; the role's own properties have
                    // already been consumed by this point.
                    properties = roleProvider.getRoleProperties(realmName,
                            subRoleName);
                }   catch (NoSuchRoleException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    role1.addSubRole(subRoleName);
            }
        }
        // Parent names were collected from sub-role sets in getParentRoleNames, and each one is
        // re-checked against the provider before it is recorded.
        if(parentRoleNames != null)
            while(parentRoleNames.hasNext()) 
            {
                String parentRoleName = (String)parentRoleNames.next();
                try {
                properties = roleProvider.getRoleProperties(realmName, parentRoleName);
                } catch (NoSuchRoleException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    role1.addParentRole(parentRoleName);
            }

        // Group names come straight from the role-group relation provider and are checked against
        // the group provider.
        if(groupNames != null)
            while(groupNames.hasNext()) 
            {
                String groupName = (String)groupNames.next();
                try {
                    properties = groupProvider.getGroupProperties(realmName, groupName);
                }   catch (NoSuchGroupException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    role1.addGroup(groupName);
            }

        // Users related to the role are recorded as sub-users, which later lets getRolesOfUser
        // answer from the cached role.
        if(userNames != null)
            while(userNames.hasNext()) 
            {
                String userName = (String)userNames.next();
                try {
                    properties = userProvider.getUserProperties(realmName,userName);
                }   catch (NoSuchUserException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    role1.addSubUser(userName);
            }

        return role1;
    }

    /**
     * Rewrites only description, type and built-in flag, derived exactly as in buildRole. Any
     * failure, or empty properties, returns without touching the role. Unlike buildRole, a missing
     * role is logged here as an error.
     */
    private void refreshRole(Role role1)
    {
        Properties properties;
        try {
            properties = roleProvider.getRoleProperties(realmName, role1.getName());
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
            return;
        }
        catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
            return;
        }
        if(properties == null || properties.size() == 0)
            return;
        String description = properties.getProperty("role_description", "");
        boolean isBuildin = false;
        int type = 0;
        String dbType = properties.getProperty(RoleProviderDBImpl.TAG_ROLE_DB_TYPE);
        boolean isDbType = false;
        if(dbType != null && dbType.equalsIgnoreCase("true"))
            isDbType = true;
        if(isDbType)
            type = 1;
        String buildin = properties.getProperty(RoleProviderDBImpl.TAG_ROLE_DB_BUILDIN);
        if(buildin != null && buildin.equalsIgnoreCase("true"))
            isBuildin = true;
        role1.setDescription(description);
        role1.setType(type);
        role1.setBuildin(isBuildin);
    }

    /**
     * A role counts as a parent when its sub-roles include name. A cached role answers from its own
     * sub-role set. An uncached role asks the provider, so the result can mix cached state with
     * live provider data.
     */
    private Iterator getParentRoleNames(Iterator allRoleNames, String name)
        throws NoSuchRoleException, JRCustomerException
    {
        // Each matching entry adds the role name once, so if an uncached role's provider sub-role
        // list names the target twice, the parent name appears twice in the result.
        Vector parentNames = new Vector();
        Iterator roleNames;
        if(null == allRoleNames)
            roleNames = roleProvider.getAllRoles(realmName);
        else
            roleNames = allRoleNames;
        if(roleNames != null)
            for(; roleNames.hasNext(); )
            {
                String roleName = (String)roleNames.next();
                Role role1 = securityCache.getRole(roleName);
                if(role1 != null)
                {
                    // A cached role answers from the sub-role set recorded when it was built,
                    // which may lag behind the provider.
                    if(role1.isHaveSubRole(name))
                        parentNames.add(roleName);
                } else
                {
                    // One provider call per uncached role. An exception here propagates out of the
                    // method and discards any parent names already found.
                    Iterator subRoleNames = roleProvider.getSubRoles(realmName, roleName);
                    if(subRoleNames != null)
                        for(; subRoleNames.hasNext();)
                            if(((String)subRoleNames.next()).equals(name))
                                parentNames.add(roleName);

                }
            }

        return parentNames.iterator();
    }

    /**
     * Runs after loadRolesIntoCache, so every role is cached and getRolesOfGroup reads group sets
     * from memory. Groups built earlier in this loop are likewise used for later groups' parent
     * scans.
     */
    private void loadGroupsIntoCache()
    {
        Iterator iterator = null;
        try {
            iterator = groupProvider.getAllGroups(realmName);
        }   catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }

        if(iterator != null)
            for(; iterator.hasNext(); )
            {
                String name = (String)iterator.next();
                Group group1 = buildGroup(null, name);
                if(group1 != null)
                    securityCache.updateGroup(group1);
            }

    }

    /**
     * Mirrors buildRole, with one difference: the roles of the group are found by scanning every
     * role through getRolesOfGroup rather than by a group-to-role provider call. As in buildRole,
     * each relation list that fails is left null and the group is still returned.
     */
    private Group buildGroup(Iterator allGroupNames, String name)
    {
        Properties properties;
        try {
            properties = groupProvider.getGroupProperties(realmName, name);
        }   catch (JRCustomerException e) {
            ServiceLogger.logError(e);
            return null;
        }
        catch (NoSuchGroupException e) {
            ServiceLogger.logDebug(e.getMessage(), 6);
            return null;
        }
        if(properties == null || properties.size() == 0)
            return null;

        // The type is 1 only when the database-type tag equals "true" ignoring case, and 0
        // otherwise; no built-in property is read here.
        String description = properties.getProperty("group_description", "");
        boolean isBuildin = false;
        int type = 0;
        String dbType = properties.getProperty(GroupProviderDBImpl.TAG_GROUP_DB_TYPE);
        boolean isDbType = false;
        if(dbType != null && dbType.equalsIgnoreCase("true"))
            isDbType = true;
        if(isDbType)
            type = 1;
        Group group1 = new GroupImpl(name, isBuildin, description, type);
        Iterator subGroupNames = null;
        Iterator parentGroupNames = null;
        Iterator roleNames = null;
        Iterator userNames = null;
        try {
            subGroupNames = groupProvider.getSubGroups(realmName, name);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
        }
        try {
            // Null makes the parent scan fetch the full group list; an exception from any group's
            // sub-group lookup leaves this group without parent groups.
            parentGroupNames = getParentGroupNames(allGroupNames, name);
        } catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
        }
        catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            // This scans every role in the realm. During construction they are all cached, so the
            // lookup reads each role's group set instead of calling the relation provider.
            roleNames = getRolesOfGroup(name);
        } catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        }
        catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            // Users come directly from the group-user relation provider; only users with non-empty
            // properties are added below.
            userNames = groupUserRelationProvider.getSubUsers(realmName, name);
        }   catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        if(subGroupNames != null)
            while(subGroupNames.hasNext()) 
            {
                String subGroupName = (String)subGroupNames.next();
                try {
                    properties = groupProvider.getGroupProperties(realmName, subGroupName);
                } catch (NoSuchGroupException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    group1.addSubGroup(subGroupName);
            }
        if(parentGroupNames != null)
            while(parentGroupNames.hasNext()) 
            {
                String parentGroupName = (String)parentGroupNames.next();
                try {
                    properties = groupProvider.getGroupProperties(realmName, parentGroupName);
                } catch (NoSuchGroupException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    group1.addParentGroup(parentGroupName);
            }

        if(roleNames != null)
            while(roleNames.hasNext()) 
            {
                String roleName = (String)roleNames.next();
                try {
                    properties = roleProvider.getRoleProperties(realmName, roleName);
                } catch (NoSuchRoleException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    group1.addRole(roleName);
            }

        if(userNames != null)
            while(userNames.hasNext()) 
            {
                String userName = (String)userNames.next();
                try {
                    properties = userProvider.getUserProperties(realmName, userName);
                } catch (NoSuchUserException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    group1.addUser(userName);
            }

        return group1;
    }

    /**
     * Rewrites description and type with the same derivation as buildGroup. Relations and the
     * built-in flag are not changed, and any failure or empty property set leaves the group as it
     * was.
     */
    private void refreshGroup(Group group1)
    {
        Properties properties;
        try {
            properties = groupProvider.getGroupProperties(realmName, group1.getName());
        }   catch (JRCustomerException e) {
            ServiceLogger.logError(e);
            return;
        }
        catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
            return;
        }
        if(properties == null || properties.size() == 0)
            return;
        String description = properties.getProperty("group_description", "");
        int type = 0;
        String dbType = properties.getProperty(GroupProviderDBImpl.TAG_GROUP_DB_TYPE);
        boolean isDbType = false;
        if(dbType != null && dbType.equalsIgnoreCase("true"))
            isDbType = true;
        if(isDbType)
            type = 1;
        group1.setDescription(description);
        group1.setType(type);
    }

    /**
     * A group counts as a parent when its sub-groups include name. A cached group answers from
     * memory, and an uncached group asks the provider. A null iterator means the full group list
     * is fetched.
     */
    private Iterator getParentGroupNames(Iterator allGroupNames, String name)
        throws NoSuchGroupException, JRCustomerException
    {
        // The outcome does not change with the order of names. An exception from getSubGroups for
        // any uncached group propagates and discards the names already found.
        Vector parentNames = new Vector();
        Iterator groupNames;
        if(null == allGroupNames)
            groupNames = groupProvider.getAllGroups(realmName);
        else
            groupNames = allGroupNames;
        if(groupNames != null)
            for(; groupNames.hasNext();)
            {
                String groupName = (String)groupNames.next();
                Iterator subGroupNames = null;
                Group group1 = securityCache.getGroup(groupName);
                if(group1 != null)
                {
                    if(group1.isHaveSubGroup(name))
                        parentNames.add(groupName);
                    continue;
                }
                // The null check sits in the loop condition, so a provider that returns null
                // sub-groups simply contributes nothing.
                for(subGroupNames = groupProvider.getSubGroups(realmName, groupName);
                    subGroupNames != null && subGroupNames.hasNext();)
                    if(((String)subGroupNames.next()).equals(name))
                        parentNames.add(groupName);

            }

        return parentNames.iterator();
    }

    /**
     * Names the roles that list groupName, checking cached roles first. This reads every
     * role, so its cost grows with the number of roles in the realm.
     */
    private Iterator getRolesOfGroup(String groupName) throws JRCustomerException, NoSuchRoleException
    {
        Vector roleNames = new Vector();
        Iterator iterator = roleProvider.getAllRoles(realmName);
        if(iterator != null)
        for(;
             iterator.hasNext();)
        {
            String roleName = (String)iterator.next();
           Iterator groupsOfRole = null;
            Role role1 = securityCache.getRole(roleName);
            if(role1 != null)
            {
                if(role1.isHaveGroup(groupName))
                    roleNames.add(roleName);
                continue;
            }
            // For a role missing from the cache the relation provider is asked. An exception there
            // propagates and aborts the whole scan, and buildGroup then logs it and records no
            // roles.
            groupsOfRole = roleGroupRelationProvider.getGroupsByRole(realmName, roleName);
            if(groupsOfRole != null)
            {
                for(; groupsOfRole.hasNext();)
                    if(((String)groupsOfRole.next()).equals(groupName))
                        roleNames.add(roleName);

            }
        }
        return roleNames.iterator();
    }

    /**
     * Users are not preloaded; each one is built on its first lookup. Memberships come from two
     * full scans, one over all roles and one over all groups, rather than from a per-user relation
     * call. A missing user is logged at debug level and a provider failure as an error, and both
     * return null.
     */
    private User buildUser(String name)
    {
        Properties properties;
        try {
            properties = userProvider.getUserProperties(realmName, name);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e, 3);
            return null;
        }
        catch (NoSuchUserException nousr) {
            ServiceLogger.logDebug(nousr.getMessage(), 6);
            return null;
        }

        if(properties == null || properties.size() == 0)
            return null;
        User user1 = new UserImpl();
        // The name is set before setUserFields because the integer parsing there passes
        // user1.getName() into its log message.
        user1.setName(name);
        setUserFields(user1, properties);
        Iterator groupNames = null;
        Iterator roleNames = null;
        try {
            // A failure in either scan is logged and leaves that list null, so the user is still
            // returned, with no roles or no groups recorded.
            roleNames = getRolesOfUser(name);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        catch (NoSuchRoleException e){
            ServiceLogger.logError(e);
        }
        try {
            groupNames = getGroupsOfUser(name);
         } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
         catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
        }
        // Each group name is kept only if the group provider returns non-empty properties; names
        // whose lookup throws are skipped.
        if(groupNames != null)
            while(groupNames.hasNext()) 
            {
                String groupName = (String)groupNames.next();
                try {
                    properties = groupProvider.getGroupProperties(realmName,groupName);
                }   catch (NoSuchGroupException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    user1.addGroup(groupName);
            }

        // Roles that hold the user are recorded as the user's parent roles, mirroring addSubUser
        // on the role side.
        if(roleNames != null)
            while(roleNames.hasNext()) 
            {
                String roleName = (String)roleNames.next();
                try {
                    properties = roleProvider.getRoleProperties(realmName, roleName);
                }   catch (NoSuchRoleException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    user1.addParentRole(roleName);
            }

        return user1;
    }

    /**
     * A null or empty value gives the default. Otherwise Integer.parseInt decides: "12" gives 12,
     * while "abc" or " 12" (with a space) throw NumberFormatException, are logged at debug level
     * with the value and user name, and fall back to the default.
     */
    private int parseIntProperty(String value, int defaultValue,String userName)
    {
        int result = defaultValue;
        if(value != null && value.length() > 0)
        {
            try
            {
                result = Integer.parseInt(value);
            }
            catch(NumberFormatException numberformatexception)
            {
                ServiceLogger.logDebug(3630091, new Object[] {
                    value, userName
                }, 3);
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * Only "true" and "false" are recognised, ignoring case. Any other text, such as "yes" or "1",
     * keeps the default, and so does null.
     */
    private boolean parseBooleanProperty(String value, boolean defaultValue)
    {
        boolean result = defaultValue;
        if(value != null)
            if(value.equalsIgnoreCase("true"))
                result = true;
            else
            if(value.equalsIgnoreCase("false"))
                result = false;
        return result;
    }

    /**
     * Re-reads the properties and rewrites every scalar field through setUserFields. Group and
     * role memberships are not recomputed. A failure or empty properties returns without changing
     * the user.
     */
    private void refreshUser(User user1)
    {
        Properties properties;
        try {
            properties = userProvider.getUserProperties(realmName, user1.getName());
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e,3);
            return;
        }
        catch (NoSuchUserException e) {
            ServiceLogger.logDebug(e.getMessage(), 6);
            return;
        }
        if(properties == null || properties.size() == 0)
            return;
        setUserFields(user1, properties);
    }

    /**
     * The password is copied as the provider returns it, with no transformation. Most flags go
     * through parseBooleanProperty with a false default, and the integers through parseIntProperty
     * with defaults of 6 for minimum password length and 30 for expire time.
     */
    private void setUserFields(User user1, Properties properties)
    {
        String password = properties.getProperty("user_password");
        int authType = 0;
        int ldapType = 0;
        String ldapTypeValue = properties.getProperty("user_db_ldapType");
        // The LDAP property has three outcomes: absent sets both types to -1, "true" in any case
        // sets both to 1, and any other value, such as "false", leaves both at 0.
        if(ldapTypeValue == null)
        {
            authType = -1;
            ldapType = -1;
        } else
        if(ldapTypeValue.equalsIgnoreCase("true"))
        {
            authType = 1;
            ldapType = 1;
        }
        boolean isBuildin = parseBooleanProperty(properties.getProperty("user_db_buildin"), false);
        String fullName = properties.getProperty("user_fullname");
        String description = properties.getProperty("user_description");
        String email = properties.getProperty("user_email");
        // The create time is read with get rather than getProperty because it is stored as a Date
        // object, not a String; a value of another type throws ClassCastException here. A missing
        // create time becomes the current time, so each refresh of such a user stamps the time of
        // that refresh.
        Date createTime = (Date)properties.get("user_create_time");
        if(createTime == null)
            createTime = new Date(System.currentTimeMillis());
        boolean enableNullPassword = parseBooleanProperty(properties.getProperty("user_enable_null_pwd"), false);
        int minPasswordLength = parseIntProperty(properties.getProperty("user_min_pwd_length"), 6, user1.getName());
        // Unlike the create time, a missing last-modify time has no default and is set to null.
        Date lastModifyTime = (Date)properties.get("user_last_modify_time");
        boolean neverExpire = parseBooleanProperty(properties.getProperty("user_never_expire"), false);
        int expireTime = parseIntProperty(properties.getProperty("user_expire_time"), 30, user1.getName());
        boolean accountDisabled = parseBooleanProperty(properties.getProperty("user_disabled_account"), false);
        boolean accessEventSuc = parseBooleanProperty(properties.getProperty("user_db_access_event_suc"), false);
        boolean accessEventFail = parseBooleanProperty(properties.getProperty("user_db_access_event_fail"), false);
        boolean managementEventSuc = parseBooleanProperty(properties.getProperty("user_db_management_event_suc"), false);
        boolean managementEventFail = parseBooleanProperty(properties.getProperty("user_db_management_event_fail"), false);
        boolean noAudit = parseBooleanProperty(properties.getProperty("user_db_noAudit"), false);
        user1.setFullName(fullName);
        user1.setDescription(description);
        user1.setEmail(email);
        user1.setPassword(password);
        user1.setCreateTime(createTime);
        user1.setBuildin(isBuildin);
        user1.setEnableNullPS(enableNullPassword);
        user1.setMinPSLength(minPasswordLength);
        user1.setNeverExpire(neverExpire);
        user1.setLastModifyTime(lastModifyTime);
        user1.setExpireTime(expireTime);
        user1.setAccountDisable(accountDisabled);
        user1.setAccessEventSuc(accessEventSuc);
        user1.setAccessEventFail(accessEventFail);
        user1.setManagementEventSuc(managementEventSuc);
        user1.setManagementEventFail(managementEventFail);
        user1.setNoAudit(noAudit);
        user1.setAuthType(authType);
        user1.setLdapType(ldapType);
    }

    /**
     * Names the groups that contain userName. A cached group answers from its own user
     * set, and an uncached group asks the group-user relation provider.
     */
    private Iterator getGroupsOfUser(String userName) throws JRCustomerException, NoSuchGroupException
    {
        Vector groupNames = new Vector();
        Iterator iterator = groupProvider.getAllGroups(realmName);
        if(iterator != null)
        for(;
             iterator.hasNext();)
        {
            String groupName = (String)iterator.next();
            Iterator usersOfGroup = null;
            Group group1 = securityCache.getGroup(groupName);
            if(group1 != null)
            {
                if(group1.isHaveUser(userName))
                    groupNames.add(groupName);
                continue;
            }
            // For a group missing from the cache the relation provider is asked. An exception
            // there propagates, and buildUser logs it and records no groups for the user.
            usersOfGroup = groupUserRelationProvider.getSubUsers(realmName, groupName);
            if(usersOfGroup != null)
                for(; usersOfGroup.hasNext(); )
                    if(((String)usersOfGroup.next()).equals(userName))
                        groupNames.add(groupName);

        }

        return groupNames.iterator();
    }

    /**
     * Names the roles that list userName as a sub-user. A cached role is consulted first;
     * otherwise the role-user relation provider is asked.
     */
    private Iterator getRolesOfUser(String userName) throws JRCustomerException, NoSuchRoleException
    {
        Vector roleNames = new Vector();
        Iterator iterator = roleProvider.getAllRoles(realmName);
        if(iterator != null)
        for(;
             iterator.hasNext();)
        {
            String roleName = (String)iterator.next();
            Iterator usersOfRole = null;
            Role role1 = securityCache.getRole(roleName);
            if(role1 != null)
            {
                if(role1.isHaveSubUser(userName))
                    roleNames.add(roleName);
                continue;
            }
            // The null check in the loop condition lets a provider that returns null users
            // contribute nothing; an exception from it aborts the whole scan.
            for(usersOfRole = roleUserRelationProvider.getUsersByRole(realmName, roleName);
                usersOfRole != null && usersOfRole.hasNext();)
                if(((String)usersOfRole.next()).equals(userName))
                    roleNames.add(roleName);

        }

        return roleNames.iterator();
    }

    private JAcl createAcl(String resourcePath, int type)
    {
        // The ACL name is built by the same createAclName call that getAcl(String, int) uses for
        // its cache key, so the built ACL carries that name.
        return buildAcl(SecurityUtil.createAclName(resourcePath, type), true, resourcePath, type);
    }

    private JAcl getAcl()
    {
        // Privilege mode ignores the resource path and type, so they are passed as null and 0.
        return buildAcl("JAcl{extendAcl}", false, null, 0);
    }

    /**
     * With isPermission true, this builds a per-resource ACL from permission tables for the
     * resourcePath and type; with it false, the realm-wide ACL from privilege tables, ignoring
     * both. A table stays null when its provider throws. The method returns null only when all
     * three tables are null; empty tables still produce an ACL with no entries.
     */
    private JAcl buildAcl(String aclName, boolean isPermission, String resourcePath, int type)
    {
        JAclImpl jaclimpl = new JAclImpl(aclName, this);
        Hashtable userTable = null;
        Hashtable roleTable = null;
        Hashtable groupTable = null;
        try {
            if(isPermission)
                userTable = userPermissionProvider.getUserPermissions(realmName, resourcePath, type);
            else
                userTable = userPrivilegeProvider.getUserPrivileges(realmName);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            if(isPermission)
                roleTable = rolePermissionProvider.getRolePermissions(realmName, resourcePath, type);
            else
                roleTable = rolePrivilegeProvider.getRolePrivileges(realmName);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            if(isPermission)
                groupTable = groupPermissionProvider.getGroupPermissions(realmName, resourcePath, type);
            else
                groupTable = groupPrivilegeProvider.getGroupPrivileges(realmName);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        // Null is returned only when all three tables are missing; a single table is enough to
        // produce an ACL.
        if(userTable == null && roleTable == null && groupTable == null)
            return null;
        if(userTable != null)
        {
            for(Enumeration names = userTable.keys(); names.hasMoreElements();)
            {
                String userName = (String)names.nextElement();
                Object value = null;
                if(isPermission)
                    value = userTable.get(userName);
                else
                    value = userTable.get(userName);
                // Principals are resolved through getUser, so building an ACL may build and cache
                // users as a side effect. Names that cannot be built are skipped, and no entry is
                // added for them.
                BaseUser user1 = getUser(userName);
                if(user1 == null)
                    continue;
                addAclEntry(userName, user1, value, jaclimpl, isPermission);
            }
        }
        if(roleTable != null)
        {
            for(Enumeration names = roleTable.keys(); names.hasMoreElements();)
            {
                String roleName = (String)names.nextElement();
                Object value = null;
                if(isPermission)
                    value = roleTable.get(roleName);
                else
                    value = roleTable.get(roleName);
                // Roles resolve through the cache-first getRole; unknown role names are skipped,
                // and no entry is created for them.
                BaseRole role1 = getRole(roleName);
                if(role1 == null)
                    continue;
                addAclEntry(roleName, role1, value, jaclimpl, isPermission);
            }

        }
        if(groupTable != null)
        {
            for(Enumeration names = groupTable.keys(); names.hasMoreElements();)
            {
                String groupName = (String)names.nextElement();
                Object value = null;
                if(isPermission)
                    value = groupTable.get(groupName);
                else
                    value = groupTable.get(groupName);
                // Groups resolve through getGroup in the same way, and names that fail to build
                // are skipped.
                BaseGroup group1 = getGroup(groupName);
                if(group1 == null)
                    continue;
                addAclEntry(groupName, group1, value, jaclimpl, isPermission);
            }

        }
        return jaclimpl;
    }

    /**
     * In permission mode the value must be a String holding the permission code; in privilege mode
     * it must be a String array of privilege names. A wrong type throws ClassCastException, which
     * is not caught here. An unparsable permission string is logged and the entry is dropped.
     */
    private void addAclEntry(String name, Principal principal, Object value, JAcl jacl, boolean isPermission)
    {
        JAclEntry entry = new JAclEntryImpl(name, this);
        entry.setPrincipal(principal);
        JAclEntry filledEntry = null;
        if(isPermission)
        {
            int permissionCode = 0;
            try
            {
                permissionCode = SecurityUtil.getPermissionCodeFromString((String)value);
            }
            catch(NumberFormatException numberformatexception)
            {
                ServiceLogger.logError(numberformatexception, 3);
                return;
            }
            filledEntry = PermissionUtil.addPermissionToAclEntry(entry, permissionCode);
        } else
        {
            filledEntry = PermissionUtil.addPrivilegeToAclEntry(entry,
                    PermissionUtil.getPrivilegesCodeFromPrivilegeNames((String[])value));
        }
        try
        {
            // The principal serves both as the entry's principal and as the key passed to
            // addEntry. A NotOwnerException is logged and the entry is left out of the ACL.
            jacl.addEntry(principal, filledEntry);
        }
        catch(NotOwnerException notownerexception)
        {
            ServiceLogger.logError(notownerexception, 3);
        }
    }

    /**
     * These getters return the provider instances fetched once by initProviders; the manager is
     * not consulted again.
     */
    public AuthenticationProvider getAuthenticationProvider()
    {
        return authenticationProvider;
    }

    public AuthorizationProvider getAuthorizationProvider()
    {
        return authorizationProvider;
    }

    public UserProvider getUserProvider()
    {
        return userProvider;
    }

    public UserPermissionProvider getUserPermissionProvider()
    {
        return userPermissionProvider;
    }

    public UserPrivilegeProvider getUserPrivilegeProvider()
    {
        return userPrivilegeProvider;
    }

    public GroupProvider getGroupProvider()
    {
        return groupProvider;
    }

    public GroupPermissionProvider getGroupPermissionProvider()
    {
        return groupPermissionProvider;
    }

    public GroupPrivilegeProvider getGroupPrivilegeProvider()
    {
        return groupPrivilegeProvider;
    }

    public RoleProvider getRoleProvider()
    {
        return roleProvider;
    }

    public RolePermissionProvider getRolePermissionProvider()
    {
        return rolePermissionProvider;
    }

    public RolePrivilegeProvider getRolePrivilegeProvider()
    {
        return rolePrivilegeProvider;
    }

    public RoleGroupRelationProvider getRoleGroupRelationProvider()
    {
        return roleGroupRelationProvider;
    }

    public RoleUserRelationProvider getRoleUserRelationProvider()
    {
        return roleUserRelationProvider;
    }

    public GroupUserRelationProvider getGroupUserRelationProvider()
    {
        return groupUserRelationProvider;
    }

    public String getRealmName() 
    {
        return realmName;
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void addUserFolderListener(UserFolderListener listener) 
    {
        userFolderListener = listener;
    }

    /**
     * Shared by every lookup, build and refresh; cached users, roles, groups and ACLs are the same
     * objects that refresh methods mutate in place.
     */
    protected SecurityCache securityCache;
    /**
     * Passed as the realm argument to every provider call made by this object.
     */
    protected String realmName;
    protected SecurityProvidersManager securityProvidersManager;
    protected AuthenticationProvider authenticationProvider;
    protected AuthorizationProvider authorizationProvider;
    protected UserProvider userProvider;
    protected UserPermissionProvider userPermissionProvider;
    protected UserPrivilegeProvider userPrivilegeProvider;
    protected GroupProvider groupProvider;
    protected GroupPermissionProvider groupPermissionProvider;
    protected GroupPrivilegeProvider groupPrivilegeProvider;
    protected RoleProvider roleProvider;
    protected RolePermissionProvider rolePermissionProvider;
    protected RolePrivilegeProvider rolePrivilegeProvider;
    protected RoleGroupRelationProvider roleGroupRelationProvider;
    protected RoleUserRelationProvider roleUserRelationProvider;
    protected GroupUserRelationProvider groupUserRelationProvider;
    protected UserFolderListener userFolderListener;
}
