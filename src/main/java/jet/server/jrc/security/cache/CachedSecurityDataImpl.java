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
 * Per-realm security data that answers lookups of users, roles, groups and ACLs from a
 * SecurityCache. It builds missing entries from the configured providers and stores them on first
 * use. Every provider call passes realmName, so one instance serves exactly one realm.
 */
public class CachedSecurityDataImpl
    implements ExSecurityData
{

    /**
     * The order matters. The cache must exist before anything is built, and the providers must be
     * fetched before roles and groups are loaded. Roles are loaded before groups because
     * getRolesOfGroup checks cached roles first and calls the relation provider only for roles
     * that are not cached yet.
     */
    public CachedSecurityDataImpl(String s, SecurityProvidersManager securityprovidersmanager)
    {
        realmName = s;
        securityProvidersManager = securityprovidersmanager;
        initSecurityCache();
        initProviders();
        loadRolesIntoCache();
        loadGroupsIntoCache();
    }

    public SecurityProvidersManager getSecurityProvidersManager()
    {
        return securityProvidersManager;
    }

    /**
     * Returns the cached user as it is, without refreshing it. The user is built and cached only
     * on a miss. The result is null when the provider reports no such user, throws, or returns
     * empty properties.
     */
    public BaseUser getUser(String s)
    {
        User user1 = securityCache.getUser(s);
        if(user1 == null)
        {
            user1 = buildUser(s);
            if(user1 != null)
                securityCache.updateUser(user1);
        }
        return user1;
    }

    /**
     * Returns the cached role unrefreshed. On a miss, the role is built with a fresh scan of all
     * roles to find its parents.
     */
    public BaseRole getRole(String s)
    {
        Role role1 = securityCache.getRole(s);
        if(role1 == null)
        {
            role1 = buildRole(null, s);
            if(role1 != null)
                securityCache.updateRole(role1);
        }
        return role1;
    }

    /**
     * Returns the cached group unrefreshed. On a miss, the group is built with a fresh scan of all
     * groups to find its parents.
     */
    public BaseGroup getGroup(String s)
    {
        Group group1 = securityCache.getGroup(s);
        if(group1 == null)
        {
            group1 = buildGroup(null, s);
            if(group1 != null)
                securityCache.updateGroup(group1);
        }
        return group1;
    }

    /**
     * Includes every user the provider lists, building or refreshing each one. Names that cannot
     * be built are dropped. A provider error yields an empty array instead of an exception.
     */
    public User[] getAllUsers()
    {
        Vector vector1 = new Vector();
        Iterator iterator = null;
        try	{
            iterator = userProvider.getAllUsers(realmName);
        }   catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }

        if(iterator != null)
            for(; iterator.hasNext(); )
            {
                String s = (String)iterator.next();
                User user1 = getIntegrityUser(s);
                if(user1 != null)
                    vector1.add(user1);
            }

        return (User[])vector1.toArray(new User[vector1.size()]);
    }

    /**
     * Same contract as getAllUsers, but for roles.
     */
    public Role[] getAllRoles()
    {
        Vector vector1 = new Vector();
        Iterator iterator = null;
        try	{
            iterator = roleProvider.getAllRoles(realmName);
        }   catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }

        if(iterator != null)
            for(; iterator.hasNext(); )
            {
                String s = (String)iterator.next();
                Role role1 = getIntegrityRole(s);
                if(role1 != null)
                    vector1.add(role1);
            }

        return (Role[])vector1.toArray(new Role[vector1.size()]);
    }

    /**
     * Same contract as getAllUsers, but for groups.
     */
    public Group[] getAllGroups()
    {
        Vector vector1 = new Vector();
        Iterator iterator = null;
        try	{
            iterator = groupProvider.getAllGroups(realmName);
        } catch(JRCustomerException e){
            ServiceLogger.logError(e);
        }

        if(iterator != null)
            for(; iterator.hasNext(); )
            {
                String s = (String)iterator.next();
                Group group1 = getIntegrityGroup(s);
                if(group1 != null)
                    vector1.add(group1);
            }

        return (Group[])vector1.toArray(new Group[vector1.size()]);
    }

    /**
     * Unlike getUser, a cache hit is refreshed from the provider. Only the scalar fields are
     * re-read; group and role membership stay as they were when the user was built.
     */
    public User getIntegrityUser(String s)
    {
        User user1 = securityCache.getUser(s);
        if(user1 == null)
        {
            user1 = buildUser(s);
            if(user1 != null)
                securityCache.updateUser(user1);
        } else
        {
            refreshUser(user1);
        }
        return user1;
    }

    /**
     * A cache hit is refreshed here too. Only the description, type and built-in flag are re-read.
     * Sub-roles, parent roles, groups and users are not re-read.
     */
    public Role getIntegrityRole(String s)
    {
        Role role1 = securityCache.getRole(s);
        if(role1 == null)
        {
            role1 = buildRole(null, s);
            if(role1 != null)
                securityCache.updateRole(role1);
        } else
        {
            refreshRole(role1);
        }
        return role1;
    }

    /**
     * A cache hit re-reads only the description and type. Membership lists are kept.
     */
    public Group getIntegrityGroup(String s)
    {
        Group group1 = securityCache.getGroup(s);
        if(group1 == null)
        {
            group1 = buildGroup(null, s);
            if(group1 != null)
                securityCache.updateGroup(group1);
        } else
        {
            refreshGroup(group1);
        }
        return group1;
    }

    /**
     * ACLs are cached under the name SecurityUtil.createAclName(s, i). A null result is not
     * cached, so the build is tried again on the next call.
     */
    public JAcl getAcl(String s, int i)
    {
        String s1 = SecurityUtil.createAclName(s, i);
        JAcl jacl = securityCache.getAcl(s1);
        if(jacl == null)
        {
            jacl = createAcl(s, i);
            if(jacl != null)
                securityCache.updateAcl(jacl);
        }
        return jacl;
    }

    /**
     * The extended ACL is the single realm-wide privilege ACL. It is cached separately from
     * per-resource ACLs, and a null result is likewise rebuilt on the next call.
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

    /**
     * This always returns an empty array, whatever the arguments.
     */
    public Permission[] getUserPermissions(String s, String s1, int i) {
        return new Permission[0];
    }

    /**
     * Only an admin user, as judged by the authentication provider for this realm, gets the list.
     * Any other name gets an empty Vector.
     */
    public Vector getAllUsers(String s)
    {
        Vector vector1 = new Vector();
        if(!authenticationProvider.isAdminUser(realmName, s))
        {
            return vector1;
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
                    String s2 = (String)iterator.next();
                    User user1 = getIntegrityUser(s2);
                    if(user1 != null)
                        vector1.add(user1);
                }

        }
        return vector1;
    }

    /**
     * Only an admin user gets the list; any other name gets an empty Vector.
     */
    public Vector getAllRoles(String s)
    {
        Vector vector1 = new Vector();
        if(!authenticationProvider.isAdminUser(realmName, s))
        {
            return vector1;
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
                    String s2 = (String)iterator.next();
                    Role role1 = getIntegrityRole(s2);
                    if(role1 != null)
                        vector1.add(role1);
                }

        }
        return vector1;
    }

    /**
     * Only an admin user gets the list; any other name gets an empty Vector.
     */
    public Vector getAllGroups(String s)
    {
        Vector vector1 = new Vector();
        if(!authenticationProvider.isAdminUser(realmName, s))
        {
            return vector1;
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
                    String s2 = (String)iterator.next();
                    Group group1 = getIntegrityGroup(s2);
                    if(group1 != null)
                        vector1.add(group1);
                }

        }
        return vector1;
    }

    /**
     * If any size lookup throws, the cache falls back to its default constructor.
     */
    private void initSecurityCache()
    {
        try
        {
            int i = ServerEnv.getSecurityUserCacheSize();
            int j = ServerEnv.getSecurityRoleCacheSize();
            int k = ServerEnv.getSecurityGroupCacheSize();
            int l = ServerEnv.getSecurityProtectionCacheSize();
            securityCache = new SecurityCache(i, j, k, l);
        }
        catch(Exception exception)
        {
            securityCache = new SecurityCache();
        }
    }

    /**
     * A ClassCastException from the manager is logged and then rethrown as a JSRuntimeException.
     * This makes the constructor fail instead of leaving providers unset.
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
     * Preloads every role of the realm. A provider error is logged and leaves the cache empty, so
     * roles are then built on demand.
     */
    private void loadRolesIntoCache()
    {
        Object obj = null;
        try {
            obj = roleProvider.getAllRoles(realmName);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        if(obj != null)
            for(; ((Iterator) (obj)).hasNext(); )
            {
                String s = (String) ((Iterator) (obj)).next();
                Role role1 = buildRole(null, s);
                if(role1 != null)
                    securityCache.updateRole(role1);
            }
    }

    /**
     * Builds a role from its properties. The result is null when the role is unknown, the provider
     * throws, or the properties are empty. Each related name is added only if its own properties
     * lookup returns a non-empty result. Names that fail the lookup are skipped without logging.
     */
    private Role buildRole(Iterator iterator, String s)
    {
        Object obj = null;
        Properties properties;
        try {
            properties = roleProvider.getRoleProperties(realmName, s);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e, 3);
            return null;
        }
        catch (NoSuchRoleException e) {
            ServiceLogger.logDebug(e.getMessage(), 6);
            return null;
        }
        if(properties == null || properties.size() == 0)
            return null;

        String s1 = properties.getProperty("role_description", "");
        boolean flag = false;
        int j = 0;
        // The type is 1 when the DB type property is "true", compared without case, and 0
        // otherwise. The built-in flag follows the same test on the built-in property.
        String s2 = properties.getProperty(RoleProviderDBImpl.TAG_ROLE_DB_TYPE);
        boolean flag2 = false;
        if(s2 != null && s2.equalsIgnoreCase("true"))
            flag2 = true;
        if(flag2)
            j = 1;
        String s3 = properties.getProperty(RoleProviderDBImpl.TAG_ROLE_DB_BUILDIN);
        if(s3 != null && s3.equalsIgnoreCase("true"))
            flag = true;
        Role role1 = new RoleImpl(s, flag, s1, j);
        Iterator iterator1 = null;
        Iterator iterator2 = null;
        Iterator iterator3 = null;
        Iterator iterator4 = null;
        try {
            iterator1 = roleProvider.getSubRoles(realmName, s);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        }
        // Parent roles are found by scanning other roles. When iterator is null, the full role
        // list is fetched from the provider.
        try {
            iterator2 = getParentRoleNames(iterator, s);
        } catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        }
        catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }

        try {
            iterator3 = roleGroupRelationProvider.getGroupsByRole(realmName, s);
        } catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            iterator4 = roleUserRelationProvider.getUsersByRole(realmName, s);
        } catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        if(iterator1 != null)
        {
            while(iterator1.hasNext()) 
            {
                String s4 = (String)iterator1.next();
                Object obj1 = null;
                try {
                    properties = roleProvider.getRoleProperties(realmName,
                            s4);
                }   catch (NoSuchRoleException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    role1.addSubRole(s4);
            }
        }
        if(iterator2 != null)
            while(iterator2.hasNext()) 
            {
                String s5 = (String)iterator2.next();
                Object obj2 = null;
                try {
                properties = roleProvider.getRoleProperties(realmName, s5);
                } catch (NoSuchRoleException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    role1.addParentRole(s5);
            }

        if(iterator3 != null)
            while(iterator3.hasNext()) 
            {
                String s6 = (String)iterator3.next();
                Object obj3 = null;
                try {
                    properties = groupProvider.getGroupProperties(realmName, s6);
                }   catch (NoSuchGroupException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    role1.addGroup(s6);
            }

        if(iterator4 != null)
            while(iterator4.hasNext()) 
            {
                String s7 = (String)iterator4.next();
                Object obj4 = null;
                try {
                    properties = userProvider.getUserProperties(realmName,s7);
                }   catch (NoSuchUserException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    role1.addSubUser(s7);
            }

        return role1;
    }

    /**
     * Updates a cached role in place. Provider errors leave the role unchanged. The type is 1 when
     * the DB type property is "true" in any case, and 0 otherwise.
     */
    private void refreshRole(Role role1)
    {
        Object obj = null;
        try {
            obj = roleProvider.getRoleProperties(realmName, role1.getName());
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
            return;
        }
        catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
            return;
        }
        if(obj == null || ((Properties) (obj)).size() == 0)
            return;
        String s = ((Properties) (obj)).getProperty("role_description", "");
        boolean flag = false;
        int i = 0;
        String s1 = ((Properties) (obj)).getProperty(RoleProviderDBImpl.TAG_ROLE_DB_TYPE);
        boolean flag1 = false;
        if(s1 != null && s1.equalsIgnoreCase("true"))
            flag1 = true;
        if(flag1)
            i = 1;
        String s2 = ((Properties) (obj)).getProperty(RoleProviderDBImpl.TAG_ROLE_DB_BUILDIN);
        if(s2 != null && s2.equalsIgnoreCase("true"))
            flag = true;
        role1.setDescription(s);
        role1.setType(i);
        role1.setBuildin(flag);
    }

    /**
     * A role counts as a parent when its sub-roles include s. A cached role answers from its own
     * sub-role set. An uncached role asks the provider, so the result can mix cached state with
     * live provider data.
     */
    private Iterator getParentRoleNames(Iterator iterator, String s)
        throws NoSuchRoleException, JRCustomerException
    {
        Vector vector1 = new Vector();
        Iterator iterator1;
        if(null == iterator)
            iterator1 = roleProvider.getAllRoles(realmName);
        else
            iterator1 = iterator;
        if(iterator1 != null)
            for(; iterator1.hasNext(); )
            {
                String s1 = (String)iterator1.next();
                Role role1 = securityCache.getRole(s1);
                if(role1 != null)
                {
                    if(role1.isHaveSubRole(s))
                        vector1.add(s1);
                } else
                {
                    Iterator iterator2 = roleProvider.getSubRoles(realmName, s1);
                    if(iterator2 != null)
                        for(; iterator2.hasNext();)
                            if(((String)iterator2.next()).equals(s))
                                vector1.add(s1);

                }
            }

        return vector1.iterator();
    }

    /**
     * Preloads every group of the realm. A provider error is logged, and groups are then built on
     * demand.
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
                String s = (String)iterator.next();
                Group group1 = buildGroup(null, s);
                if(group1 != null)
                    securityCache.updateGroup(group1);
            }

    }

    /**
     * Builds a group using the same rules as buildRole. A group is never marked built-in here, so
     * the built-in flag stays false.
     */
    private Group buildGroup(Iterator iterator, String s)
    {
        Object obj = null;
        Properties properties;
        try {
            properties = groupProvider.getGroupProperties(realmName, s);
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

        String s1 = properties.getProperty("group_description", "");
        boolean flag = false;
        int i = 0;
        String s2 = properties.getProperty(GroupProviderDBImpl.TAG_GROUP_DB_TYPE);
        boolean flag2 = false;
        if(s2 != null && s2.equalsIgnoreCase("true"))
            flag2 = true;
        if(flag2)
            i = 1;
        Group group1 = new GroupImpl(s, flag, s1, i);
        Iterator iterator1 = null;
        Iterator iterator2 = null;
        Iterator iterator3 = null;
        Iterator iterator4 = null;
        try {
            iterator1 = groupProvider.getSubGroups(realmName, s);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
        }
        try {
            iterator2 = getParentGroupNames(iterator, s);
        } catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
        }
        catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            iterator3 = getRolesOfGroup(s);
        } catch (NoSuchRoleException e) {
            ServiceLogger.logError(e);
        }
        catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            iterator4 = groupUserRelationProvider.getSubUsers(realmName, s);
        }   catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        if(iterator1 != null)
            while(iterator1.hasNext()) 
            {
                String s3 = (String)iterator1.next();
                Object obj1 = null;
                try {
                    properties = groupProvider.getGroupProperties(realmName, s3);
                } catch (NoSuchGroupException e) {
                    continue;
                }
                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    group1.addSubGroup(s3);
            }
        if(iterator2 != null)
            while(iterator2.hasNext()) 
            {
                String s4 = (String)iterator2.next();
                Object obj2 = null;
                try {
                    properties = groupProvider.getGroupProperties(realmName, s4);
                } catch (NoSuchGroupException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    group1.addParentGroup(s4);
            }

        if(iterator3 != null)
            while(iterator3.hasNext()) 
            {
                String s5 = (String)iterator3.next();
                Object obj3 = null;
                try {
                    properties = roleProvider.getRoleProperties(realmName, s5);
                } catch (NoSuchRoleException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    group1.addRole(s5);
            }

        if(iterator4 != null)
            while(iterator4.hasNext()) 
            {
                String s6 = (String)iterator4.next();
                Object obj4 = null;
                try {
                    properties = userProvider.getUserProperties(realmName, s6);
                } catch (NoSuchUserException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    group1.addUser(s6);
            }

        return group1;
    }

    /**
     * Updates a cached group in place with the same rules as refreshRole. The built-in flag is not
     * touched.
     */
    private void refreshGroup(Group group1)
    {
        Object obj = null;
        try {
            obj = groupProvider.getGroupProperties(realmName, group1.getName());
        }   catch (JRCustomerException e) {
            ServiceLogger.logError(e);
            return;
        }
        catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
            return;
        }
        if(obj == null || ((Properties) (obj)).size() == 0)
            return;
        String s = ((Properties) (obj)).getProperty("group_description", "");
        int i = 0;
        String s1 = ((Properties) (obj)).getProperty(GroupProviderDBImpl.TAG_GROUP_DB_TYPE);
        boolean flag = false;
        if(s1 != null && s1.equalsIgnoreCase("true"))
            flag = true;
        if(flag)
            i = 1;
        group1.setDescription(s);
        group1.setType(i);
    }

    /**
     * A group counts as a parent when its sub-groups include s. A cached group answers from
     * memory, and an uncached group asks the provider. A null iterator means the full group list
     * is fetched.
     */
    private Iterator getParentGroupNames(Iterator iterator, String s)
        throws NoSuchGroupException, JRCustomerException
    {
        Vector vector1 = new Vector();
        Iterator iterator1;
        if(null == iterator)
            iterator1 = groupProvider.getAllGroups(realmName);
        else
            iterator1 = iterator;
        if(iterator1 != null)
            for(; iterator1.hasNext();)
            {
                String s1 = (String)iterator1.next();
                Iterator iterator2 = null;
                Group group1 = securityCache.getGroup(s1);
                if(group1 != null)
                {
                    if(group1.isHaveSubGroup(s))
                        vector1.add(s1);
                    continue;
                }
                for(iterator2 = groupProvider.getSubGroups(realmName, s1);
                    iterator2 != null && iterator2.hasNext();)
                    if(((String)iterator2.next()).equals(s))
                        vector1.add(s1);

            }

        return vector1.iterator();
    }

    /**
     * Returns the names of roles that list group s, checking cached roles first. This reads every
     * role, so its cost grows with the number of roles in the realm.
     */
    private Iterator getRolesOfGroup(String s) throws JRCustomerException, NoSuchRoleException
    {
        Vector vector1 = new Vector();
        Iterator iterator = roleProvider.getAllRoles(realmName);
        if(iterator != null)
        for(;
             iterator.hasNext();)
        {
            String s1 = (String)iterator.next();
           Iterator iterator2 = null;
            Role role1 = securityCache.getRole(s1);
            if(role1 != null)
            {
                if(role1.isHaveGroup(s))
                    vector1.add(s1);
                continue;
            }
            iterator2 = roleGroupRelationProvider.getGroupsByRole(realmName, s1);
            if(iterator2 != null)
            {
                for(; iterator2.hasNext();)
                    if(((String)iterator2.next()).equals(s))
                        vector1.add(s1);

            }
        }
        return vector1.iterator();
    }

    /**
     * Builds a user with its groups and parent roles. Group and role membership is found by
     * scanning all groups and all roles. Names whose properties cannot be read, or come back
     * empty, are left out.
     */
    private User buildUser(String s)
    {
        Object obj = null;
        Properties properties;
        try {
            properties = userProvider.getUserProperties(realmName, s);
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
        user1.setName(s);
        setUserFields(user1, properties);
        Iterator iterator = null;
        Iterator iterator1 = null;
        try {
            iterator1 = getRolesOfUser(s);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        catch (NoSuchRoleException e){
            ServiceLogger.logError(e);
        }
        try {
            iterator = getGroupsOfUser(s);
         } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
         catch (NoSuchGroupException e) {
            ServiceLogger.logError(e);
        }
        if(iterator != null)
            while(iterator.hasNext()) 
            {
                String s1 = (String)iterator.next();
                Object obj1 = null;
                try {
                    properties = groupProvider.getGroupProperties(realmName,s1);
                }   catch (NoSuchGroupException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    user1.addGroup(s1);
            }

        if(iterator1 != null)
            while(iterator1.hasNext()) 
            {
                String s2 = (String)iterator1.next();
                Object obj2 = null;
                try {
                    properties = roleProvider.getRoleProperties(realmName, s2);
                }   catch (NoSuchRoleException e) {
                    continue;
                }                catch (JRCustomerException e) {
                    continue;
                }
                if(properties != null && properties.size() != 0)
                    user1.addParentRole(s2);
            }

        return user1;
    }

    /**
     * Parses an integer property. The second argument is the fallback, and the third is used only
     * in the debug message. Null or empty input returns the fallback without logging.
     */
    private int parseIntProperty(String s, int minIndex,String s1)
    {
        int minIndex1 = minIndex;
        if(s != null && s.length() > 0)
        {
            try
            {
                minIndex1 = Integer.parseInt(s);
            }
            catch(NumberFormatException numberformatexception)
            {
                ServiceLogger.logDebug(3630091, new Object[] {
                    s, s1
                }, 3);
                minIndex1 = minIndex;
            }
        }
        return minIndex1;
    }

    /**
     * Only "true" or "false", in any case, override the default. Null or any other text, such as
     * "yes" or "1", keeps the default.
     */
    private boolean parseBooleanProperty(String s, boolean flag)
    {
        boolean flag2 = flag;
        if(s != null)
            if(s.equalsIgnoreCase("true"))
                flag2 = true;
            else
            if(s.equalsIgnoreCase("false"))
                flag2 = false;
        return flag2;
    }

    /**
     * When the provider reports no such user, throws, or returns empty properties, the cached user
     * keeps its old field values.
     */
    private void refreshUser(User user1)
    {
        Object obj = null;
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
     * Copies user properties onto the user object. Authentication type and LDAP type move
     * together: a missing "user_db_ldapType" gives -1, "true" in any case gives 1, and any other
     * value gives 0. For example, "TRUE" gives 1 and 1, while "no" gives 0 and 0.
     */
    private void setUserFields(User user1, Properties properties)
    {
        String s = properties.getProperty("user_password");
        int i = 0;
        int j = 0;
        String s1 = properties.getProperty("user_db_ldapType");
        if(s1 == null)
        {
            i = -1;
            j = -1;
        } else
        if(s1.equalsIgnoreCase("true"))
        {
            i = 1;
            j = 1;
        }
        boolean flag = parseBooleanProperty(properties.getProperty("user_db_buildin"), false);
        String s2 = properties.getProperty("user_fullname");
        String s3 = properties.getProperty("user_description");
        String s4 = properties.getProperty("user_email");
        // The create time is read as a Date object, not as a string. When it is absent, the
        // current time is used, so a user rebuilt later gets a new create time. The last modify
        // time has no such default and may stay null.
        Date date1 = (Date)properties.get("user_create_time");
        if(date1 == null)
            date1 = new Date(System.currentTimeMillis());
        boolean flag3 = parseBooleanProperty(properties.getProperty("user_enable_null_pwd"), false);
        // When the value is absent, empty or not a number, the defaults apply: a minimum password
        // length of 6 and an expire time of 30. For example, "abc" logs a debug message and gives
        // 6.
        int k = parseIntProperty(properties.getProperty("user_min_pwd_length"), 6, user1.getName());
        Date date2 = (Date)properties.get("user_last_modify_time");
        boolean flag4 = parseBooleanProperty(properties.getProperty("user_never_expire"), false);
        int l = parseIntProperty(properties.getProperty("user_expire_time"), 30, user1.getName());
        boolean flag5 = parseBooleanProperty(properties.getProperty("user_disabled_account"), false);
        boolean flag6 = parseBooleanProperty(properties.getProperty("user_db_access_event_suc"), false);
        boolean flag7 = parseBooleanProperty(properties.getProperty("user_db_access_event_fail"), false);
        boolean flag8 = parseBooleanProperty(properties.getProperty("user_db_management_event_suc"), false);
        boolean flag9 = parseBooleanProperty(properties.getProperty("user_db_management_event_fail"), false);
        boolean flag10 = parseBooleanProperty(properties.getProperty("user_db_noAudit"), false);
        user1.setFullName(s2);
        user1.setDescription(s3);
        user1.setEmail(s4);
        user1.setPassword(s);
        user1.setCreateTime(date1);
        user1.setBuildin(flag);
        user1.setEnableNullPS(flag3);
        user1.setMinPSLength(k);
        user1.setNeverExpire(flag4);
        user1.setLastModifyTime(date2);
        user1.setExpireTime(l);
        user1.setAccountDisable(flag5);
        user1.setAccessEventSuc(flag6);
        user1.setAccessEventFail(flag7);
        user1.setManagementEventSuc(flag8);
        user1.setManagementEventFail(flag9);
        user1.setNoAudit(flag10);
        user1.setAuthType(i);
        user1.setLdapType(j);
    }

    /**
     * Returns the names of groups that contain user s. A cached group answers from its own user
     * set, and an uncached group asks the group-user relation provider.
     */
    private Iterator getGroupsOfUser(String s) throws JRCustomerException, NoSuchGroupException
    {
        Vector vector1 = new Vector();
        Iterator iterator = groupProvider.getAllGroups(realmName);
        if(iterator != null)
        for(;
             iterator.hasNext();)
        {
            String s1 = (String)iterator.next();
            Iterator iterator2 = null;
            Group group1 = securityCache.getGroup(s1);
            if(group1 != null)
            {
                if(group1.isHaveUser(s))
                    vector1.add(s1);
                continue;
            }
            iterator2 = groupUserRelationProvider.getSubUsers(realmName, s1);
            if(iterator2 != null)
                for(; iterator2.hasNext(); )
                    if(((String)iterator2.next()).equals(s))
                        vector1.add(s1);

        }

        return vector1.iterator();
    }

    /**
     * Returns the names of roles that list user s as a sub-user. A cached role is consulted first;
     * otherwise the role-user relation provider is asked.
     */
    private Iterator getRolesOfUser(String s) throws JRCustomerException, NoSuchRoleException
    {
        Vector vector1 = new Vector();
        Iterator iterator = roleProvider.getAllRoles(realmName);
        if(iterator != null)
        for(;
             iterator.hasNext();)
        {
            String s1 = (String)iterator.next();
            Iterator iterator2 = null;
            Role role1 = securityCache.getRole(s1);
            if(role1 != null)
            {
                if(role1.isHaveSubUser(s))
                    vector1.add(s1);
                continue;
            }
            for(iterator2 = roleUserRelationProvider.getUsersByRole(realmName, s1);
                iterator2 != null && iterator2.hasNext();)
                if(((String)iterator2.next()).equals(s))
                    vector1.add(s1);

        }

        return vector1.iterator();
    }

    /**
     * The ACL name is derived by the same SecurityUtil call that getAcl uses as the cache key, so
     * a built ACL and its cache entry share one name.
     */
    private JAcl createAcl(String s, int i)
    {
        return buildAcl(SecurityUtil.createAclName(s, i), true, s, i);
    }

    /**
     * Builds the privilege ACL under the fixed name "JAcl{extendAcl}".
     */
    private JAcl getAcl()
    {
        return buildAcl("JAcl{extendAcl}", false, null, 0);
    }

    /**
     * With flag true, this builds a per-resource ACL from permission tables for resource s1 and
     * type j. With flag false, it builds the realm-wide ACL from privilege tables and ignores s1
     * and j. A table stays null when its provider throws. The method returns null only when all
     * three tables are null; empty tables still produce an ACL with no entries.
     */
    private JAcl buildAcl(String s, boolean flag, String s1, int j)
    {
        JAclImpl jaclimpl = new JAclImpl(s, this);
        Hashtable hashtable = null;
        Hashtable hashtable1 = null;
        Hashtable hashtable2 = null;
        try {
            if(flag)
                hashtable = userPermissionProvider.getUserPermissions(realmName, s1, j);
            else
                hashtable = userPrivilegeProvider.getUserPrivileges(realmName);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            if(flag)
                hashtable1 = rolePermissionProvider.getRolePermissions(realmName, s1, j);
            else
                hashtable1 = rolePrivilegeProvider.getRolePrivileges(realmName);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        try {
            if(flag)
                hashtable2 = groupPermissionProvider.getGroupPermissions(realmName, s1, j);
            else
                hashtable2 = groupPrivilegeProvider.getGroupPrivileges(realmName);
        } catch (JRCustomerException e) {
            ServiceLogger.logError(e);
        }
        if(hashtable == null && hashtable1 == null && hashtable2 == null)
            return null;
        if(hashtable != null)
        {
            for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
            {
                String s2 = (String)enumeration.nextElement();
                Object obj = null;
                if(flag)
                    obj = hashtable.get(s2);
                else
                    obj = hashtable.get(s2);
                // This lookup may build the principal and put it in the cache as a side effect.
                // Keys that do not resolve to a principal are skipped, so no entry is created for
                // them.
                BaseUser user1 = getUser(s2);
                if(user1 == null)
                    continue;
                addAclEntry(s2, user1, obj, jaclimpl, flag);
            }
        }
        if(hashtable1 != null)
        {
            for(Enumeration enumeration1 = hashtable1.keys(); enumeration1.hasMoreElements();)
            {
                String s3 = (String)enumeration1.nextElement();
                Object obj1 = null;
                if(flag)
                    obj1 = hashtable1.get(s3);
                else
                    obj1 = hashtable1.get(s3);
                BaseRole role1 = getRole(s3);
                if(role1 == null)
                    continue;
                addAclEntry(s3, role1, obj1, jaclimpl, flag);
            }

        }
        if(hashtable2 != null)
        {
            for(Enumeration enumeration2 = hashtable2.keys(); enumeration2.hasMoreElements();)
            {
                String s4 = (String)enumeration2.nextElement();
                Object obj2 = null;
                if(flag)
                    obj2 = hashtable2.get(s4);
                else
                    obj2 = hashtable2.get(s4);
                BaseGroup group1 = getGroup(s4);
                if(group1 == null)
                    continue;
                addAclEntry(s4, group1, obj2, jaclimpl, flag);
            }

        }
        return jaclimpl;
    }

    /**
     * In permission mode, the table value must be a String holding a permission code. In privilege
     * mode, it must be a String[] of privilege names. An unparsable permission code logs an error
     * and adds no entry.
     */
    private void addAclEntry(String s, Principal principal, Object obj, JAcl jacl, boolean flag)
    {
        JAclEntry jaclentry = new JAclEntryImpl(s, this);
        jaclentry.setPrincipal(principal);
        JAclEntry jaclentry1 = null;
        if(flag)
        {
            int i = 0;
            try
            {
                i = SecurityUtil.getPermissionCodeFromString((String)obj);
            }
            catch(NumberFormatException numberformatexception)
            {
                ServiceLogger.logError(numberformatexception, 3);
                return;
            }
            jaclentry1 = PermissionUtil.addPermissionToAclEntry(jaclentry, i);
        } else
        {
            jaclentry1 = PermissionUtil.addPrivilegeToAclEntry(jaclentry,
                    PermissionUtil.getPrivilegesCodeFromPrivilegeNames((String[])obj));
        }
        try
        {
            jacl.addEntry(principal, jaclentry1);
        }
        catch(NotOwnerException notownerexception)
        {
            ServiceLogger.logError(notownerexception, 3);
        }
    }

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
     * Only one listener is held. Each call replaces the previous one.
     */
    public void addUserFolderListener(UserFolderListener userfolderlistener) 
    {
        userFolderListener = userfolderlistener;
    }

    protected SecurityCache securityCache;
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
