/*
 * Keeps an in-memory, per-user view of resource aliases, where an alias is defined for a user
 * (principal type 0), a role (1) or a group (2) and persisted in the alias table. Writes never
 * touch the per-user cache directly: they go to the realm's cluster map, and a listener registered
 * in the constructor mirrors every put and remove into userAliases (user name to upper-cased alias
 * path to alias). Lookups such as isAliasNode, getAlias and getSubAliases read only that cache, so
 * a user has no aliases until loadUserAliasToMem has run for them. Administrative set and delete
 * calls check privileges, change the table first, and then update cache entries only for affected
 * users.
 */
package jet.server.jrc.resource;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.server.api.UserSession;
import jet.server.api.admin.ResourceAlias;
import jet.server.api.cluster.ClusterException;
import jet.server.api.exception.NoPrivilegeException;
import jet.server.api.exception.NoSuchGroupException;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.api.exception.NoSuchUserException;
import jet.server.api.http.HttpUtil;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.cluster.blocks.MapFlags;
import jet.server.cluster.blocks.MapListenerAdapter;
import jet.server.cluster.util.ClusterInitLocker;
import jet.server.db.resource.AliasTable;
import jet.server.intf.resource.Node;
import jet.server.intf.security.Group;
import jet.server.intf.security.SecurityService;
import jet.server.jrc.JRDataService;
import jet.server.log.ServiceLogger;
import jet.server.util.ui.AliasNode;
import jet.server.util.ui.AliasTree;

public class ResourceAliasManagerImpl
{
	/**
	 * Key of the cluster map: one entry per user and alias path. Equality uses the exact user name
	 * and the upper-cased path, so "/Sales" and "/SALES" for the same user are the same key, while
	 * "bob" and "Bob" are not.
	 */
	private static class AliasKey implements Serializable
	{
		private String userName;
		private String aliasPath;
		
		AliasKey(String userName, String aliasPath)
		{
			this.userName = userName;
			// Upper-casing here is what makes every cache lookup case-insensitive on the path; a
			// null path throws NullPointerException.
			this.aliasPath = aliasPath.toUpperCase();		
		}
		
		public String getUpperCaseAliasPath()
		{
			return aliasPath;
		}
		
		public String getUserName()
		{
			return userName;
		}
		
		public int hashCode()
		{
			// Built from the same two fields that equals compares, so equal keys always hash
			// alike.
			return (userName + "&" + aliasPath).hashCode();
		}
		
		public boolean equals(Object obj)
		{
			if (obj == null || (!(obj instanceof AliasKey)))
			{
				return false;
			}
			
			AliasKey aliasKey = (AliasKey) obj;
			if (userName.equals(aliasKey.getUserName()) && aliasPath.equals(aliasKey.getUpperCaseAliasPath()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	private SecurityService securityService = null;
	private AliasTable aliasTable = null;	
	private final String realmName;
	/**
	 * Filled and emptied only by the map listener below; inner tables are keyed by upper-cased
	 * alias path.
	 */
	private Hashtable userAliases = null; //cache aliases of user
	
	/**
	 * Cluster map for this realm; set in registerListener, and the source of every change to
	 * userAliases.
	 */
	private ClusterMap aliasMap;
	
	/**
	 * Registering the listener must come before any put, or entries would never reach userAliases.
	 * Cluster and interrupt failures are only logged, so construction always completes.
	 */
	public ResourceAliasManagerImpl(JRDataService resourceDataService, SecurityService securityService)
	{
		this.realmName = resourceDataService.getRealmName();
		this.securityService = securityService;
		this.aliasTable = resourceDataService.getAliasTable();
		this.userAliases = new Hashtable(400);
		
		try
		{
			registerListener();
			if (! ClusterInitLocker.hasInited(aliasMap.getName()))
				ClusterInitLocker.setInited(aliasMap.getName());
		}
		catch (ClusterException e)
		{
			ServiceLogger.logError(e);
		}
		catch (InterruptedException e)
		{
			ServiceLogger.logError(e);
		}		
	}

	/**
	 * Hands out the live cache table itself, so changes made by the caller reach the cache.
	 */
	public Hashtable allLoginUserAliases()
	{
		return userAliases;
	}
	
	private void registerListener() throws ClusterException
	{
		aliasMap = MapFactory.getMapForRealm(realmName, MapAttr.RESOURCE_ALIAS);
		// Every later put or remove on aliasMap, including those made by this class, reaches
		// userAliases only through these callbacks.
		aliasMap.addListener(new MapListenerAdapter()
		{
			// Creates the user's inner table on the first alias and replaces any alias already
			// held at the same upper-cased path.
			public void afterPut(String cacheGroupName, int opCode, AliasKey key, ResourceAlias newValue, ResourceAlias oldValue, MapFlags flags)
			{
				String userName = key.getUserName();
				String aliasPath = key.getUpperCaseAliasPath();
				Hashtable htAliases = null;
				if (userAliases.containsKey(userName))
				{
					htAliases = (Hashtable) userAliases.get(userName);
				}
				else
				{
					htAliases = new Hashtable();
					userAliases.put(userName, htAliases);
				}
				htAliases.put(aliasPath, newValue);
			}
			
			// Does nothing for a user without a cached table, so it never creates an empty one.
			public void afterRemove(String cacheGroupName, int opCode, AliasKey key, ResourceAlias value, MapFlags flags)
			{
				String userName = key.getUserName();
				String aliasPath = key.getUpperCaseAliasPath();
				if (userAliases.containsKey(userName))
				{
					Hashtable htAliases = (Hashtable) userAliases.get(userName);
					htAliases.remove(aliasPath);
					
					//a TRUE user flag drops the whole cache entry of the user
					Object[] userFlags = MapFlags.getUserFlags(flags);
					if (userFlags != null && userFlags[0].equals(Boolean.TRUE))
					{
						userAliases.remove(userName);
					}					
				}
			}
			
			// The untyped callbacks cast and delegate to the typed ones; a key or value of another
			// type would throw ClassCastException.
			@Override
			public void afterRemove(String cacheGroupName, int opCode, Object key, Object value, MapFlags flags)
			{
				afterRemove(cacheGroupName, opCode, (AliasKey) key, (ResourceAlias) value, flags);
			}
			
			@Override
			public void afterPut(String cacheGroupName, int opCode, Object key, Object newValue, Object oldValue, MapFlags flags)
			{
				afterPut(cacheGroupName, opCode, (AliasKey) key, (ResourceAlias) newValue, (ResourceAlias) oldValue, flags);
			}
		});
	}
	
	/**
	 * Precedence comes from load order: the user's own aliases are put unconditionally, then role
	 * and group aliases are put only where the user has no entry yet at that path. Example: own
	 * alias "/Reports" and role alias "/REPORTS" share a key, so the role's alias is skipped.
	 * Roles load before groups, so a role alias beats a group alias at the same path. If the user
	 * is unknown, the error is logged and the own aliases already put remain.
	 */
	public void loadUserAliasToMem(String userName)
	{
		//load user aliases
		Vector vAliases = aliasTable.getAliasesByPrincipal(userName, (byte) 0);
		if (vAliases != null)
		{
			for (int i=0; i<vAliases.size(); i++)
			{
				ResourceAlias alias = (ResourceAlias) vAliases.elementAt(i);
				AliasKey aliasKey = new AliasKey(userName, alias.aliasPath());
				aliasMap.put(aliasKey, alias);
			}
		}
		
		//load aliases of user's role and group and its parent roles and groups
		try
		{
			//role
			Vector userRoles = securityService.getRolesNameByUser(userName);
			if (userRoles != null)
			{
				for (int i=0; i<userRoles.size(); i++)
				{
					String roleName = (String) userRoles.elementAt(i);
					addRoleAliases(userName, roleName);
				}							
			}
			
			//group
			Vector userGroups = securityService.getGroupsNameByUser(userName);
			if (userGroups != null)
			{
				for (int i=0; i<userGroups.size(); i++)
				{
					String groupName = (String) userGroups.elementAt(i);
					addGroupAliases(userName, groupName);
				}							
			}
		}
		catch (NoSuchUserException e)
		{
			ServiceLogger.logError(e);
		}
	}
	
	/**
	 * The role's own aliases go first, then parent roles recursively, so a nearer role wins over
	 * an ancestor at the same path. The table read runs before getRole, so an unknown role still
	 * contributes its stored aliases; NoSuchRoleException only ends the walk up.
	 */
	private void addRoleAliases(String userName, String roleName)
	{
		//add aliases added for role
		Vector vRoleAliases = aliasTable.getAliasesByPrincipal(roleName, (byte) 1);
		if (vRoleAliases != null)
		{
			for (int i=0; i<vRoleAliases.size(); i++)
			{
				ResourceAlias alias = (ResourceAlias) vRoleAliases.elementAt(i);
				AliasKey aliasKey = new AliasKey(userName, alias.aliasPath());
				if (! aliasMap.containsKey(aliasKey))
				{					
					aliasMap.put(aliasKey, alias);					
				}
			}							
		}
		
		//add aliases of parent roles
		try
		{
			Vector parentRoles = securityService.getRole(roleName).getParentRoleNames();
			if (parentRoles != null && parentRoles.size() > 0)
			{
				for (int i=0; i<parentRoles.size(); i++)
				{
					String parentRoleName = (String) parentRoles.elementAt(i);
					addRoleAliases(userName, parentRoleName);				
				}				
			}			
		}
		catch (NoSuchRoleException e)
		{}
	}
	
	/**
	 * Order is the group's own aliases, then roles attached to the group (each with their parent
	 * roles), then parent groups; the first to claim a path keeps it.
	 */
	private void addGroupAliases(String userName, String groupName)
	{
		//add aliases added for group
		Vector vGroupAliases = aliasTable.getAliasesByPrincipal(groupName, (byte) 2);
		if (vGroupAliases != null)
		{
			for (int i=0; i<vGroupAliases.size(); i++)
			{
				ResourceAlias alias = (ResourceAlias) vGroupAliases.elementAt(i);
				AliasKey aliasKey = new AliasKey(userName, alias.aliasPath());
				if (! aliasMap.containsKey(aliasKey))
				{					
					aliasMap.put(aliasKey, alias);					
				}
			}							
		}
		
		try
		{
			//add aliases of roles under this group
			Group group = securityService.getGroup(groupName);			
			Vector groupRoles = group.getRoleNames();
			if (groupRoles != null && groupRoles.size() > 0)
			{
				for (int i=0; i<groupRoles.size(); i++)
				{
					String roleName = (String) groupRoles.elementAt(i);
					addRoleAliases(userName, roleName);				
				}				
			}
			
			//add aliases of parent groups
			Vector parentGroups = group.getParentGroupNames();
			if (parentGroups != null && parentGroups.size() > 0)
			{
				for (int i=0; i<parentGroups.size(); i++)
				{
					String parentGroupName = (String) parentGroups.elementAt(i);
					addGroupAliases(userName, parentGroupName);				
				}				
			}			
		}
		catch (NoSuchGroupException e)
		{}
	}
	
	/**
	 * Null when no aliases are cached for the user, for example before loadUserAliasToMem.
	 */
	public Hashtable getValidAliasesOfUser(String userName)
	{
		return (Hashtable) userAliases.get(userName);
	}
	
	/**
	 * Removes every map key of the user, which empties the cached table through the listener. The
	 * last key is then removed again with a TRUE user flag so the listener drops the user's whole
	 * entry instead of leaving an empty table.
	 */
	public void removeUserAliasFromMem(String userName)
	{
		if (userName == null || userAliases.get(userName) == null) //no cached aliases for the user
			return;
		
		AliasKey aliaskey = null;
		for (AliasKey key : (Set<AliasKey>) aliasMap.keySet())
		{
			if (key.getUserName().equals(userName))
			{
				aliasMap.remove(key);
				aliaskey = key;
			}
		}
		
		if (aliaskey != null) 
		{
			aliasMap.remove(aliaskey, MapFlags.create(true));
		}
	}

	/**
	 * Exact match only, against the upper-cased path. Paths starting with "/USERFOLDERPATH" are
	 * never alias nodes.
	 */
	public boolean isAliasNode(String upperCaseAliasPath, String userName)
	{	
		boolean result = false;
		
		if (upperCaseAliasPath == null || userName == null || upperCaseAliasPath.startsWith("/USERFOLDERPATH"))
		{
			return false;
		}	
		
		Hashtable htAliases = (Hashtable) userAliases.get(userName);
		if (htAliases != null && htAliases.size() != 0)
		{		
			if (htAliases.containsKey(upperCaseAliasPath.toUpperCase()))
			{
				result = true;
			}
		}
				
		return result;
	}
	
	/**
	 * True when some proper ancestor of the path is an alias; the path itself is not tested. A "/"
	 * alias makes every path qualify. Example: "/A/B/C" tests "/A/B" and then "/A", and stops
	 * because the last "/" of "/A" is at index 0.
	 */
	public boolean isAliasSubNode(String upperCaseAliasPath, String userName)
	{	
		boolean result = false;
		
		String aliasPath = upperCaseAliasPath;
		
		if (aliasPath == null || userName == null || aliasPath.startsWith("/USERFOLDERPATH"))
		{
			return false;
		}	
		
		Hashtable htAliases = (Hashtable) userAliases.get(userName);
		if (htAliases != null && htAliases.size() != 0)
		{
			if (htAliases.containsKey("/"))
			{
				return true;
			}

			while (aliasPath.lastIndexOf("/") > 0)
			{
				aliasPath = aliasPath.substring(0, aliasPath.lastIndexOf("/"));
				result = htAliases.containsKey(aliasPath.toUpperCase());
				if (result)
					break;
			}			
		}				
				
		return result;
	}	
	
	/**
	 * Walks up from the path to the nearest alias, the path itself included. It does not fall back
	 * to "/": for "/X" with only a "/" alias, no parent is tried and the result is null. Example:
	 * "/A/B/C" with alias "/A" tries "/A/B" and then finds "/A".
	 */
	public ResourceAlias getAlias(String upperCaseAliasPath, String userName)
	{
		ResourceAlias alias = null;

		Hashtable htAliases = (Hashtable) userAliases.get(userName);
		if (htAliases != null && htAliases.size() != 0)
		{		
			if (htAliases.containsKey(upperCaseAliasPath.toUpperCase()))
			{
				alias = (ResourceAlias) htAliases.get(upperCaseAliasPath.toUpperCase());
			}
			else if (upperCaseAliasPath.lastIndexOf("/") > 0)
			{
				String parentUppercaseAliasPath = upperCaseAliasPath.substring(0, upperCaseAliasPath.lastIndexOf("/")).toUpperCase();
				alias = getAlias(parentUppercaseAliasPath, userName);
			}			
		}
		
		return alias;
	}
	
	/**
	 * Nearest proper ancestor alias, with the "/" alias as a last resort. Example: "/A/B/C" with
	 * aliases "/" and "/A" gives "/A"; with only "/" it gives "/". Null when isAliasSubNode is
	 * false.
	 */
	public ResourceAlias getParentAlias(String upperCaseAliasPath, String userName)
	{	
		if (upperCaseAliasPath == null)
		{
			return null;			
		}
		
		ResourceAlias alias = null;
		
		String aliasPath = upperCaseAliasPath.toUpperCase();

		if (isAliasSubNode(aliasPath, userName))
		{									
			Hashtable htAliases = (Hashtable) userAliases.get(userName);
			while (aliasPath.lastIndexOf("/") > 0)
			{
				aliasPath = aliasPath.substring(0, aliasPath.lastIndexOf("/"));
				if (htAliases.containsKey(aliasPath.toUpperCase()))
				{
					alias = (ResourceAlias) htAliases.get(aliasPath.toUpperCase());
					break;
				}
			}						
			
			if (alias == null && htAliases.containsKey("/"))
			{
				alias = (ResourceAlias) htAliases.get("/");
			}
			
			return alias;			
		}
		else
		{
			return alias;
		}
	}
	
	/**
	 * Reads the table rather than the cache. Allowed for an admin or for the user themselves (name
	 * compared ignoring case); otherwise, or for an unknown user, the result is null.
	 */
	public Vector getAliasesOfUser(String adminUserName, String userName) 
	{
		Vector aliases = null;
		try 
		{			
			if (securityService.getUser(userName) != null)
			{
				if (securityService.isAdminUser(adminUserName) || adminUserName.equalsIgnoreCase(userName))
				{
					aliases = aliasTable.getAliasesByPrincipal(userName, (byte) 0);	
				}				
			}
		} 
		catch (NoSuchUserException e) 
		{			
			ServiceLogger.logError(e.getMessage(), 3);
		}

		return aliases;				
	}

	/**
	 * Admin only; same null result for a refusal or an unknown role. getAliasesOfGroup follows the
	 * same pattern for groups.
	 */
	public Vector getAliasesOfRole(String adminUserName, String roleName) 
	{
		Vector aliases = null;
		try 
		{			
			if (securityService.getRole(roleName) != null && securityService.isAdminUser(adminUserName))
			{
				aliases = aliasTable.getAliasesByPrincipal(roleName, (byte) 1);	
			}				
		} 
		catch (NoSuchRoleException e) 
		{			
			ServiceLogger.logError(e.getMessage(), 3);
		}

		return aliases;				
	}

	public Vector getAliasesOfGroup(String adminUserName, String groupName) 
	{
		Vector aliases = null;
		try 
		{			
			if (securityService.getGroup(groupName) != null && securityService.isAdminUser(adminUserName))
			{
				aliases = aliasTable.getAliasesByPrincipal(groupName, (byte) 2);	
			}				
		} 
		catch (NoSuchGroupException e) 
		{			
			ServiceLogger.logError(e.getMessage(), 3);
		}

		return aliases;				
	}
	
	/**
	 * The caller may be an admin or the user themselves. The cache changes only after the table
	 * delete succeeds, and the remove reaches userAliases through the listener.
	 */
	public void deleteAliasOfUser(String adminUserName, String userName, String upperCaseAliasPath) 
	{
		if (! securityService.isAdminUser(adminUserName))
		{
			if (!adminUserName.equalsIgnoreCase(userName))
			{
				return;
			}			
		}

		if (aliasTable.deleteRecord(userName, (byte) 0, upperCaseAliasPath))
		{
			AliasKey aliasKey = new AliasKey(userName, upperCaseAliasPath);
			aliasMap.remove(aliasKey);
		}
	}

	public void deleteAllAliasesOfUser(String adminUserName, String userName) 
	{
		if (!securityService.isAdminUser(adminUserName))
		{
			if (!adminUserName.equalsIgnoreCase(userName))
			{
				return;
			}			
		}
		
		// Passing a null path deletes every alias of the principal, the same convention the role
		// and group bulk deletes use.
		if (aliasTable.deleteRecord(userName, (byte) 0, null))
		{
			// Evicts the user's own aliases from the cache; role and group aliases stay.
			Hashtable aliases = (Hashtable) userAliases.get(userName);
			if (aliases != null)
			{
				Enumeration keys = aliases.keys();
				while (keys.hasMoreElements())
				{
					String aliasPath = (String) keys.nextElement();
					// Type 0 marks the user's own aliases; cached entries that came from roles or
					// groups are kept.
					if (((ResourceAlias) aliases.get(aliasPath)).principalType() == 0)
					{
						aliasMap.remove(new AliasKey(userName, aliasPath));
					}
				}
			}
		}
	}
	
	/**
	 * Scans every cached user and removes the entry at this path only when it came from this role
	 * (type 1, name equal ignoring case). A user whose entry at that path came from their own
	 * alias or another principal keeps it.
	 */
	public void deleteAliasOfRole(String adminUserName, String roleName, String upperCaseAliasPath) 
	{
		if (! securityService.isAdminUser(adminUserName))
			return;

		if (aliasTable.deleteRecord(roleName, (byte) 1, upperCaseAliasPath))
		{
			Enumeration keys = userAliases.keys();
			while (keys.hasMoreElements())
			{
				String userName = (String) keys.nextElement();
				Hashtable aliases = (Hashtable) userAliases.get(userName);
				if (aliases == null)
				{
					continue;
				}
				
				ResourceAlias alias = (ResourceAlias) aliases.get(upperCaseAliasPath.toUpperCase());
				if (alias != null && alias.principalType() == 1 && 
					alias.principalName().equalsIgnoreCase(roleName))
				{
					AliasKey aliasKey = new AliasKey(userName, upperCaseAliasPath);
					aliasMap.remove(aliasKey);					
				}
			}			
		}
	}	

	public void deleteAllAliasesOfRole(String adminUserName, String roleName) 
	{
		if (! securityService.isAdminUser(adminUserName))
			return;

		// The role's paths are read before the delete, because after it they could no longer be
		// listed to find the cached copies; with no aliases, nothing is deleted.
		Vector aliases = aliasTable.getAliasesByPrincipal(roleName, (byte) 1);
		if (aliases == null || aliases.size() == 0)
		{
			return;
		}
		
		if (aliasTable.deleteRecord(roleName, (byte) 1, null))
		{
			Enumeration keys = userAliases.keys();
			while (keys.hasMoreElements())
			{
				String userName = (String) keys.nextElement();
				Hashtable cachedAliases = (Hashtable) userAliases.get(userName);
				if (cachedAliases == null)
				{
					continue;
				}
				
				for (int i=0; i<aliases.size(); i++)
				{
					String aliasPath = ((ResourceAliasImpl) aliases.elementAt(i)).aliasPath();
					ResourceAlias alias = (ResourceAlias) cachedAliases.get(aliasPath.toUpperCase());
					if (alias != null && alias.principalType() == 1 && 
							alias.principalName().equalsIgnoreCase(roleName))
					{
						AliasKey aliasKey = new AliasKey(userName, aliasPath);
						aliasMap.remove(aliasKey);					
					}
				}				
			}			
		}
	}

	/**
	 * Same as deleteAliasOfRole, but it matches cached entries of type 2 from this group.
	 */
	public void deleteAliasOfGroup(String adminUserName, String groupName, String upperCaseAliasPath) 
	{
		if (! securityService.isAdminUser(adminUserName))
			return;

		if (aliasTable.deleteRecord(groupName, (byte) 2, upperCaseAliasPath))
		{
			Enumeration keys = userAliases.keys();
			while (keys.hasMoreElements())
			{
				String userName = (String) keys.nextElement();
				Hashtable cachedAliases = (Hashtable) userAliases.get(userName);
				if (cachedAliases == null)
				{
					continue;
				}
				
				ResourceAlias alias = (ResourceAlias) cachedAliases.get(upperCaseAliasPath.toUpperCase());
				if (alias != null && alias.principalType() == 2 && 
						alias.principalName().equalsIgnoreCase(groupName))
				{
					AliasKey aliasKey = new AliasKey(userName, upperCaseAliasPath);
					aliasMap.remove(aliasKey);					
				}				
			}			
		}
	}

	public void deleteAllAliasesOfGroup(String adminUserName, String groupName) 
	{
		if (! securityService.isAdminUser(adminUserName))
			return;

		// Read before deleting for the same reason as in deleteAllAliasesOfRole.
		Vector aliases = aliasTable.getAliasesByPrincipal(groupName, (byte) 2);
		if (aliases == null || aliases.size() == 0)
		{
			return;
		}
		
		if (aliasTable.deleteRecord(groupName, (byte) 2, null))
		{
			Enumeration keys = userAliases.keys();
			while (keys.hasMoreElements())
			{
				String userName = (String) keys.nextElement();
				Hashtable cachedAliases = (Hashtable) userAliases.get(userName);
				if (cachedAliases == null)
				{
					continue;
				}
				
				for (int i=0; i<aliases.size(); i++)
				{					
					String aliasPath = ((ResourceAliasImpl) aliases.elementAt(i)).aliasPath();
					ResourceAlias alias = (ResourceAlias) cachedAliases.get(aliasPath.toUpperCase());
					if (alias != null && alias.principalType() == 2 && 
							alias.principalName().equalsIgnoreCase(groupName))
					{
						AliasKey aliasKey = new AliasKey(userName, aliasPath);
						aliasMap.remove(aliasKey);					
					}					
				}
			}			
		}
	}
		
	/**
	 * Returns null on success, otherwise a message. The user must exist and the submitter must be
	 * an admin; unlike the delete methods, the user themselves is not enough. Parent path: "/" has
	 * "", "/A" has "/", "/A/B" has "/A", and a path without "/" keeps "". Any parent other than
	 * "/" must already be a record of this user, so "A" needs a record at "" and "/A/B" needs
	 * "/A".
	 */
	public String setAliasForUser(String submitUserName, 
								  String userName, 
								  String aliasPath, 
								  String contentPath, 
								  boolean hidden) 
	{
		String errorMsg = "Setting alias for user '" + userName + "' failed: " +
			 			  "the user '" + userName + "' does not exist!";

		try 
		{
			if (securityService.getUser(userName) == null)
			{
				return errorMsg;			
			}
		} 
		catch (NoSuchUserException e) 
		{		
			return errorMsg;
		}
		
		if (! securityService.isAdminUser(submitUserName))
		{
			return "Setting alias for user '" + userName + "' failed: " +
		           "the submitter '" + submitUserName + "' is not an admin user!";
		}
		
		String parentAliasPath = "";
										
		if (! aliasPath.equalsIgnoreCase("/"))
		{
			int i = aliasPath.lastIndexOf("/");
			if (i == 0)
			{
				parentAliasPath = "/";
			}
			else if (i > 0)
			{
				parentAliasPath = aliasPath.substring(0, i);
			}

			if (!parentAliasPath.equalsIgnoreCase("/"))
			{
				if (aliasTable.getRecord(userName, (byte) 0, parentAliasPath) == null)
				{
					return "Setting alias '" + aliasPath + "' for user '" + userName + "' failed. " +
						   "The parent path '" + parentAliasPath + "' does not exist!";								
				}				
			}
		}

		boolean success = false;
		
		// Adds or updates depending on whether a record already exists for this principal and
		// path.
		if (aliasTable.getRecord(userName, (byte) 0, aliasPath) == null)
		{
			success = aliasTable.addRecord(userName, (byte) 0, aliasPath, parentAliasPath, contentPath, hidden);
		}
		else
		{
			success = aliasTable.updateRecord(userName, (byte) 0, aliasPath, parentAliasPath, contentPath, hidden);
		}
		
		if (! success)
		{
			return "Setting alias '" + aliasPath + "' for user '" + userName + "' error!";
		}
		else
		{
			//update Aliases
			Vector onlineUsers = getOnlineUserIds();
			if (success && onlineUsers.contains(userName))
			{
				// putAliasRecord replaces whatever the user has cached at that path.
				putAliasRecord(userName, aliasPath, userName, (byte) 0, parentAliasPath, contentPath, hidden);     						
			}			
		}
		
		return null;
	}
	
	/**
	 * Same flow as setAliasForUser, with the role checked before the admin rule. On success, the
	 * alias is pushed to every online user who is in the role or in any of its sub-roles, which
	 * mirrors how loading walks from a user's role up to its parents.
	 */
	public String setAliasForRole(String adminUserName,
								  String roleName, 
								  String aliasPath, 
								  String contentPath, boolean hidden) 
	{
		boolean roleExist = true;
        String errorMessage = "Setting alias for role '" + roleName + "' failed: " +
		 		              "the role '" + roleName + "' does not exist!";
		try 
		{
			if (securityService.getRole(roleName) == null)
			{
				roleExist = false;
			}
		} 
		catch (NoSuchRoleException e) 
		{
			roleExist = false;
		}
		
		if (! roleExist)
		{	
			return errorMessage;
		}
		
		if (! securityService.isAdminUser(adminUserName))
		{
			return "Setting alias for role '" + roleName + "' failed: " +
		           "the submitter '" + adminUserName + "' is not an admin user!";
		}
		
		String parentAliasPath = "";
								
		if (! aliasPath.equalsIgnoreCase("/"))
		{
			int i = aliasPath.lastIndexOf("/");
			if (i == 0)
			{
				parentAliasPath = "/";
			}
			else if (i > 0)
			{
				parentAliasPath = aliasPath.substring(0, i);
			}

			
			if (!parentAliasPath.equalsIgnoreCase("/"))
			{
				if (aliasTable.getRecord(roleName, (byte) 1, parentAliasPath) == null)
				{
					return "Setting alias '" + aliasPath + "' for role '" + roleName + "' failed. " +
					       "The parent path '" + parentAliasPath + "' does not exist!";								
				}				
			}
		}
		
		boolean success = false;
		
		if (aliasTable.getRecord(roleName, (byte) 1, aliasPath) == null)
		{
			success = aliasTable.addRecord(roleName, (byte) 1, aliasPath, parentAliasPath, contentPath, hidden);
		}
		else
		{
			success = aliasTable.updateRecord(roleName, (byte) 1, aliasPath, parentAliasPath, contentPath, hidden);
		}
		
		if (success)
		{
			//update Aliases
			Enumeration onlineUsers = getOnlineUserIds().elements();
			Vector users = collectRoleUsers(new Vector(), roleName);
			String userName = "";
			while (onlineUsers.hasMoreElements())
			{
				userName = (String) onlineUsers.nextElement();
				if (users != null && users.contains(userName))
				{
					// This overwrites the user's cached entry at the path even when it came from
					// the user's own alias, unlike the load order in loadUserAliasToMem.
					putAliasRecord(userName, aliasPath, roleName, (byte) 1, parentAliasPath, contentPath, hidden);									
				}
			}	
			
			return null;
		}
		else
		{
			return "Setting alias '" + aliasPath + "' for role '" + roleName + "' error!";
		}		
	}
	
	/**
	 * Mirrors setAliasForRole for groups, pushing to online members of the group and of all its
	 * sub-groups.
	 */
	public String setAliasForGroup(String adminUserName, 
								   String groupName, 
								   String aliasPath, 
								   String contentPath, 
								   boolean hidden)
	{
		boolean groupExist = true;
        String errorMessage = "Setting alias for group '" + groupName + "' failed: " +
		 		              "the group '" + groupName + "' does not exist!";
		try 
		{
			if (securityService.getGroup(groupName) == null)
			{
				groupExist = false;
			}
		} 
		catch (NoSuchGroupException e) 
		{
			groupExist = false;
		}
		
		if (! groupExist)
		{	
			return errorMessage;
		}
		
		if (! securityService.isAdminUser(adminUserName))
		{
			return "Setting alias for group '" + groupName + "' failed: " +
		           "the submitter '" + adminUserName + "' is not an admin user!";
		}
		
		String parentAliasPath = "";
								
		if (! aliasPath.equalsIgnoreCase("/"))
		{
			int i = aliasPath.lastIndexOf("/");
			if (i == 0)
			{
				parentAliasPath = "/";
			}
			else if (i > 0)
			{
				parentAliasPath = aliasPath.substring(0, i);
			}

			
			if (!parentAliasPath.equalsIgnoreCase("/"))
			{
				if (aliasTable.getRecord(groupName, (byte) 2, parentAliasPath) == null)
				{
					return "Setting alias '" + aliasPath + "' for group '" + groupName + "' failed. " +
				           "The parent path '" + parentAliasPath + "' does not exist!";								
				}				
			}
		}
		
		boolean success = false;
		
		if (aliasTable.getRecord(groupName, (byte) 2, aliasPath) == null)
		{
			success = aliasTable.addRecord(groupName, (byte) 2, aliasPath, parentAliasPath, contentPath, hidden);
		}
		else
		{
			success = aliasTable.updateRecord(groupName, (byte) 2, aliasPath, parentAliasPath, contentPath, hidden);
		}
		
		if (success)
		{
			//update Aliases
			Enumeration onlineUsers = getOnlineUserIds().elements();
			Vector users = collectGroupUsers(new Vector(), groupName);
			String userName = "";
			while (onlineUsers.hasMoreElements())
			{
				userName = (String) onlineUsers.nextElement();
				if (users != null && users.contains(userName))
				{
					putAliasRecord(userName, aliasPath, groupName, (byte) 2, parentAliasPath, contentPath, hidden);									
				}
			}
			
			return null;
		}
		else
		{
			return "Setting alias '" + aliasPath + "' for group '" + groupName + "' error!";
		}		
	}	
	
	/**
	 * Adds the group's users, without duplicates, to the vector passed in, then descends into
	 * sub-groups and returns that same vector. An unknown group ends only its own branch.
	 */
	private Vector collectGroupUsers(Vector groupMemberUsers, String groupName)
	{
		Vector users = null;
		
		try
		{			
			users =  securityService.getUsersNameByGroup(groupName);
			if (users != null && users.size() > 0)
			{
				for (int i = 0; i < users.size(); i++)
				{	
					String userName = (String) users.elementAt(i);
					if (! groupMemberUsers.contains(userName))
					{
						groupMemberUsers.add(userName);						
					}
				}					
			}
			
			Group group = securityService.getGroup(groupName);
			Vector childGroupNames = group.getSubGroupNames();
			if (childGroupNames != null && childGroupNames.size() > 0)
			{
				for (int i = 0; i < childGroupNames.size(); i++)
				{	
					groupMemberUsers = collectGroupUsers(groupMemberUsers, (String) childGroupNames.elementAt(i));
				}
			}
		}
		catch (NoSuchGroupException e)
		{}
		
		return groupMemberUsers;
	}
	
	/**
	 * Role counterpart of collectGroupUsers, walking sub-roles.
	 */
	private Vector collectRoleUsers(Vector roleMemberUsers, String roleName)
	{
		Vector users = null;
		
		try
		{			
			users =  securityService.getUsersNameByRole(roleName);
			if (users != null && users.size() > 0)
			{
				for (int i = 0; i < users.size(); i++)
				{	
					String userName = (String) users.elementAt(i);
					if (! roleMemberUsers.contains(userName))
					{
						roleMemberUsers.add(userName);						
					}
				}					
			}
			
			Vector childRoleNames = securityService.getRole(roleName).getSubRoleNames();
			if (childRoleNames != null && childRoleNames.size() > 0)
			{
				for (int i = 0; i < childRoleNames.size(); i++)
				{	
					roleMemberUsers = collectRoleUsers(roleMemberUsers, (String) childRoleNames.elementAt(i));
				}
			}
		}
		catch (NoSuchRoleException e)
		{}
		
		return roleMemberUsers;
	}
	
	
	/**
	 * An existing cached entry at the path is removed before the put, so the listener sees a
	 * remove followed by a fresh put. The new alias is built from the given values rather than
	 * read back from the table.
	 */
	private void putAliasRecord(String userName, 
								 String aliasPath, 
								 String principalName, 
								 byte principalType, 
								 String parentPath, 
								 String contentPath, 
								 boolean hidden)
	{
		Hashtable aliases = (Hashtable) userAliases.get(userName);
		if (aliases != null)
		{
			if (aliases.get(aliasPath.toUpperCase()) != null)
			{
				aliasMap.remove(new AliasKey(userName, aliasPath));				
			}
		}
		
		ResourceAliasImpl aliasImpl = new ResourceAliasImpl(principalName, principalType, aliasPath, parentPath, contentPath, hidden);
		aliasMap.put(new AliasKey(userName, aliasPath), aliasImpl);		
	}
	
  /**
   * True only when allowed (an admin or the user themselves), the user exists and the table holds
   * at least one alias. hasAliasOfRole and hasAliasOfGroup are admin only.
   */
  public boolean hasAliasOfUser(String adminUserName, String userName) 
	{
		int cnt = 0; //0: no alias
		
		try 
		{			
			if (securityService.getUser(userName) != null)
			{
				if (securityService.isAdminUser(adminUserName) || adminUserName.equalsIgnoreCase(userName))
				{
					cnt = aliasTable.getAliasCount(userName, (byte) 0);	
				}				
			}
		} 
		catch (NoSuchUserException e) 
		{			
			ServiceLogger.logError(e.getMessage(), 3);
		}

		return (cnt > 0);				
	}

	public boolean hasAliasOfRole(String adminUserName, String roleName) 
	{
		int cnt = 0; //0: no alias
		
		try 
		{			
			if (securityService.getRole(roleName) != null && securityService.isAdminUser(adminUserName))
			{
				cnt = aliasTable.getAliasCount(roleName, (byte) 1);	
			}				
		} 
		catch (NoSuchRoleException e) 
		{			
			ServiceLogger.logError(e.getMessage(), 3);
		}

		return (cnt > 0);				
	}	

	public boolean hasAliasOfGroup(String adminUserName, String groupName) 
	{
		int cnt = 0; //0: no alias
		
		try 
		{			
			if (securityService.getGroup(groupName) != null && securityService.isAdminUser(adminUserName))
			{
				cnt = aliasTable.getAliasCount(groupName, (byte) 2);	
			}				
		} 
		catch (NoSuchGroupException e) 
		{			
			ServiceLogger.logError(e.getMessage(), 3);
		}

		return (cnt > 0);				
	}   
		
	/**
	 * Null for a non-admin, which callers can tell apart from an empty result. The role and group
	 * variants below do the same.
	 */
	public Vector allAssignedUsers(String adminUserName)
	{
		if (! securityService.isAdminUser(adminUserName))
			return null;
		
		return aliasTable.getAssignedAliasUsers();
	}

	public Vector allAssignedRoles(String adminUserName)
	{
		if (! securityService.isAdminUser(adminUserName))
			return null;
		
		return aliasTable.getAssignedAliasRoles();
	}

	public Vector allAssignedGroups(String adminUserName)
	{
		if (! securityService.isAdminUser(adminUserName))
			return null;
		
		return aliasTable.getAssignedAliasGroups();
	}
	
	/**
	 * A non-admin may query only their own aliases; otherwise the result is false.
	 */
	public boolean hiddenSubaliasUser(String adminUserName, String userName, String aliasPath)
	{
		if (! securityService.isAdminUser(adminUserName))
		{
			if (!adminUserName.equalsIgnoreCase(userName))
			{
				return false;
			}				
		}	
		
		boolean hidden = aliasTable.hiddenSubalias(userName, (byte) 0, aliasPath);
		return hidden;	
	}

	/**
	 * A non-admin passes whenever the role exists among all role names. The group variant below
	 * checks group names the same way.
	 */
	public boolean hiddenSubaliasRole(String adminUserName, String roleName, String aliasPath)
	{
		if (! securityService.isAdminUser(adminUserName))
		{
			Vector roles = securityService.getAllRolesName();
			if (! roles.contains(roleName))
			{
				return false;
			}
		}
		
		boolean hidden = aliasTable.hiddenSubalias(roleName, (byte) 1, aliasPath);
		return hidden;	
	}

	public boolean hiddenSubaliasGroup(String adminUserName, String groupName, String aliasPath)
	{
		if (! securityService.isAdminUser(adminUserName))
		{
			Vector groups = securityService.getAllGroupsName();
			if (! groups.contains(groupName))
			{
				return false;
			}			
		}	
		
		boolean hidden = aliasTable.hiddenSubalias(groupName, (byte) 2, aliasPath);
		return hidden;	
	}	
	
	/**
	 * Reads the principal's aliases from the table and discards them; it returns null in every
	 * case, refused or not. The role and group variants behave the same.
	 */
	public String refreshAliasOfUser(String adminUserName, String userName)
	{
		if (! securityService.isAdminUser(adminUserName))
		{		
			if (! adminUserName.equalsIgnoreCase(userName))
			{
				return null;
			}			
		}
		
		aliasTable.getAliasesByPrincipal(userName, (byte) 0);
		return null;
	}

	public String refreshAliasOfRole(String adminUserName, String roleName)
	{
		if (! securityService.isAdminUser(adminUserName))
		{
			Vector roles = securityService.getAllRolesName();
			if (! roles.contains(roleName))
			{
				return null;
			}
		}	
		
		aliasTable.getAliasesByPrincipal(roleName, (byte) 1);
		return null;
	}

	public String refreshAliasOfGroup(String adminUserName, String groupName)
	{
		if (! securityService.isAdminUser(adminUserName))
		{
			Vector groups = securityService.getAllGroupsName();
			if (! groups.contains(groupName))
			{
				return null;
			}			
		}	
		
		aliasTable.getAliasesByPrincipal(groupName, (byte) 2);
		return null;
	}
	
	/**
	 * Lists the direct children of a path from the user's cache, comparing without regard to case.
	 * Example: for "/A", "/A/B" is included but "/A/B/C" is not. For "/", each first-level alias
	 * such as "/X" is included, but "/" itself is not. The result is null when the user has no
	 * cached aliases and an empty vector when none match.
	 */
	public Vector getSubAliases(String aliasPath, String userName)
	{
		Vector subAliases = null;
		
		Hashtable htAliases = (Hashtable) userAliases.get(userName);
		if (htAliases != null && htAliases.size() > 0)
		{
			Enumeration aliasEnum = htAliases.keys();
			subAliases = new Vector();
			
			while (aliasEnum.hasMoreElements())
			{
				String key = (String) aliasEnum.nextElement();
				ResourceAlias alias = (ResourceAlias) htAliases.get(key);
				String subAliasPath = alias.aliasPath();
				
				int i = subAliasPath.lastIndexOf("/");
				if (i > 0)
				{
					if (aliasPath.equalsIgnoreCase(subAliasPath.substring(0, subAliasPath.lastIndexOf("/"))))
					{
						subAliases.add(alias);
					}
				}
				else
				{
					if (aliasPath.equals("/") && (! alias.aliasPath().equalsIgnoreCase("/")))
					{
						subAliases.add(alias);
					}
				}
			}
		}
		
		return subAliases;
	}
	
	public String getAliasName(ResourceAlias alias)
	{
		String aliasPath = alias.aliasPath();
		if (aliasPath.equalsIgnoreCase("/"))
		{
			aliasPath = aliasPath.substring(aliasPath.lastIndexOf("/"));
		}
		
		return aliasPath; 
	}
	
	/**
	 * Joins a parent path and an entry name with exactly one "/". Examples: ("/", "x") gives "/x",
	 * ("/a/", "b") gives "/a/b", ("/a", "/b") gives "/a/b".
	 */
	public static String contentPath(String parentPath, String entryName) 
	{
		String parent = parentPath;
		
		if (parentPath.equalsIgnoreCase("/"))
		{
			parent = "";
		}
		else
		{
			if (parent.endsWith("/"))
			{
				parent = parent.substring(0, parent.length()-1);				
			}
		}
		
		if (! entryName.startsWith("/"))
		{
			entryName = "/" + entryName;
		}
		
		return parent + entryName;
	}

	/**
	 * Builds the alias tree of one principal from the table, not from the cache. Roles and groups
	 * need an admin; a user also qualifies for their own tree. An unknown principal or a refusal
	 * returns null. The key prefix is "alias_" plus "role", "group" or "user" plus the name; any
	 * other type keeps an empty prefix and passes the check. Without a stored "/" record, a "/"
	 * folder root is built in memory so that child aliases still attach.
	 */
	public AliasTree getAliasTreeByPrincipal(String principalName, byte principalType, Hashtable nodeTable, String adminUserName)
	{
		String keyPrefix = "";
		AliasTree tree = null;
		
		boolean qualified = true;
		if (principalType == 1)
		{
			try
			{
				if (securityService.getRole(principalName) == null)
				{
					qualified = false;
				}
				else if (! securityService.isAdminUser(adminUserName))
				{
					qualified = false;
				}				
			}
			catch (NoSuchRoleException e)
			{
				ServiceLogger.logError(e.getMessage(), 3);
				qualified = false;
			}						

			keyPrefix = "alias_" + "role" + "_" + principalName;
		}
		else if (principalType == 2)
		{
			try
			{
				if (securityService.getGroup(principalName) == null)
				{
					qualified = false;
				}
				else if (! securityService.isAdminUser(adminUserName))
				{
					qualified = false;
				}				
			}
			catch (NoSuchGroupException e)
			{
				ServiceLogger.logError(e.getMessage(), 3);
				qualified = false;
			}						

			keyPrefix = "alias_" + "group" + "_" + principalName;
		}
		else if (principalType == 0)
		{
			try
			{
				if (securityService.getUser(principalName) == null)
				{
					qualified = false;
				}
				else if (! securityService.isAdminUser(adminUserName))
				{
					if (! adminUserName.equalsIgnoreCase(principalName))
					{
						qualified = false;
					}					
				}				
			}
			catch (NoSuchUserException e)
			{
				ServiceLogger.logError(e.getMessage(), 3);
				qualified = false;
			}						

			keyPrefix = "alias_" + "user" + "_" + principalName;
		}

		if (! qualified)
		{
			return null;
		}
				
		ResourceAlias alias = aliasTable.getRecord(principalName, principalType, "/");		
		
		String nodeType = null;
			
		if (alias != null)
		{
			// nodeTable is keyed by upper-cased resource path; a resource missing from it is taken
			// as a folder (node type 1), as for the child aliases.
			Node node = (Node) nodeTable.get(alias.resourcePath().toUpperCase());
			nodeType = String.valueOf(node == null ? 1 : node.getNodeType());
				
			tree = new AliasTree(keyPrefix, keyPrefix, alias.aliasPath(), 
								 alias.aliasPath(), alias.resourcePath(), nodeType, String.valueOf(alias.hidden()));	
		}
		else
		{
			alias = new ResourceAliasImpl(principalName, principalType, "/", "", "", false);
			
			//node type 1 is a folder
			nodeType = String.valueOf(1);
			
			tree = new AliasTree(keyPrefix, keyPrefix, "/", "/", "", nodeType, "");
		}
				
		addAliasNodes(alias, tree.getRoot(), principalName, principalType, nodeTable);					
		
		return tree;
	}
	
	/**
	 * Depth-first walk over the table's children of each parent alias path. Only folder nodes
	 * (type 1) are descended into. An empty resource path counts as a folder. A resource missing
	 * from nodeTable fails the lookup, which is logged, and the node is treated as a folder. The
	 * node name is element 1 of what CSUtil.getLogicalFolderAndName returns.
	 */
	private void addAliasNodes(ResourceAlias parentAlias, AliasNode parentNode, String principalName, 
										byte principalType, Hashtable nodeTable)
	{
		String parentAliasPath = parentAlias.aliasPath();
		
		Vector subAliases = aliasTable.getAliasOfPrincipalByParent(principalName, principalType, parentAliasPath);
		
		if (subAliases != null)
		{
			for (int i=0; i<subAliases.size(); i++)
			{
				ResourceAlias alias = (ResourceAlias) subAliases.elementAt(i);
				String resourcePath = alias.resourcePath();
				byte nodeType = 1;
				if (resourcePath != null && resourcePath.length() > 0)
				{
					try
					{
						nodeType = ((Node)nodeTable.get(resourcePath.toUpperCase())).getNodeType();
					}
					catch (Exception e)
					{
						ServiceLogger.logError(e.getMessage(), 3);
					}
				}
				
				String name = CSUtil.getLogicalFolderAndName(alias.aliasPath())[1];
				AliasNode node = parentNode.addChild(alias.aliasPath(), name,
						alias.resourcePath(), String.valueOf(nodeType), String.valueOf(alias.hidden()));
				if (nodeType == 1)
				{				
					addAliasNodes(alias, node, principalName, principalType, nodeTable);										
				}
			}
		}		
	}		
	
	/**
	 * Updates the table first, then every cached alias whose resource path is the old path or lies
	 * under it. Example: old "/a", new "/b", resource "/A/x" becomes "/B" + "/x" = "/B/x"; the
	 * cached path is stored upper-cased. It is synchronized on this manager.
	 */
	public synchronized void upgradeAbsolutePathForAlias(String oldPath, String newPath)
	{
		String oldPath2Upper = oldPath.toUpperCase();
		String newPath2Upper = newPath.toUpperCase();
		
		aliasTable.updateResource(oldPath, newPath);
		for (Map.Entry<AliasKey, ResourceAlias> aliasEntry : (Set<Map.Entry<AliasKey, ResourceAlias>>) aliasMap.entrySet())
		{
			ResourceAlias alias = aliasEntry.getValue();
	        String aliasResourcePath = alias.resourcePath();
	        // Compared without regard to case and at a "/" boundary, so "/A" does not take in "/AB".
	        String upperResourcePath = aliasResourcePath.toUpperCase();
	        if (upperResourcePath.equals(oldPath2Upper) || upperResourcePath.startsWith(oldPath2Upper + "/"))
	        {
	        	if (aliasResourcePath.equalsIgnoreCase(oldPath2Upper))
	        	{
	        		((ResourceAliasImpl) alias).setResourcePath(newPath2Upper);
	        	}	
	        	else
	        	{
	        		((ResourceAliasImpl) alias).setResourcePath(newPath2Upper + aliasResourcePath.substring(oldPath2Upper.length()));
	        	}
				
				// Putting the changed alias again sends the change through the map and its
				// listener instead of leaving it only on the local object.
				aliasMap.put(aliasEntry.getKey(), alias);	        	
	        }		        
		}	
	}
	
	/**
	 * Renames the alias paths in the cluster map that equal the old path or lie under it,
	 * comparing with regard to case. Example: old "/A", new "/Z": "/A/B" becomes "/Z/B" with
	 * parent "/Z". Each match is deleted and re-added in the table, then re-keyed in the map. A
	 * non-admin who reaches a role or group alias gets NoPrivilegeException; entries handled
	 * before that stay renamed.
	 */
	public synchronized void upgradeAliasPath(String oldAliasPath, String newAliasPath, String adminUserName) throws NoPrivilegeException
	{
		for (Map.Entry<AliasKey, ResourceAlias> aliasEntry : (Set<Map.Entry<AliasKey, ResourceAlias>>) aliasMap.entrySet())
		{
			ResourceAlias alias = aliasEntry.getValue();
	        String aliasPath = alias.aliasPath();
	        if (aliasPath.equals(oldAliasPath) || aliasPath.startsWith(oldAliasPath + "/"))
	        {
	        	String pathAfterRename = "";
	        	
				if (aliasPath.equalsIgnoreCase(oldAliasPath))
				{
					pathAfterRename = newAliasPath;
				}	
				else
				{
					pathAfterRename = newAliasPath + aliasPath.substring(oldAliasPath.length());
				}
				
				// A non-admin renames only his own user aliases; those of other users at the same
				// path stay as they are.
				if (alias.principalType() == 0 && !alias.principalName().equalsIgnoreCase(adminUserName)
						&& !securityService.isAdminUser(adminUserName))
				{
					continue;
				}
				
				if (alias.principalType() != 0 && !securityService.isAdminUser(adminUserName))
				{
					throw new NoPrivilegeException(630013, new String[]{adminUserName, oldAliasPath}, null);
				}
				
				//delete old alias
				aliasTable.deleteRecord(alias.principalName(), alias.principalType(), alias.aliasPath());
				
				
				//add new alias
	        	String parentAliasPath = "";
	        	
				// Parent derivation as in setAliasForUser, except that a path without "/" gets
				// parent pathAfterRename.substring(0, -1), which throws.
				if (! pathAfterRename.equalsIgnoreCase("/"))
				{
					int i = pathAfterRename.lastIndexOf("/");
					if (i == 0)
					{
						parentAliasPath = "/";
					}
					else
					{
						parentAliasPath = pathAfterRename.substring(0, i);
					}
				}
				
				aliasTable.addRecord(alias.principalName(), alias.principalType(), pathAfterRename, 
						parentAliasPath, alias.resourcePath(), alias.hidden());	
					
				((ResourceAliasImpl) alias).setAliasPath(pathAfterRename);	  
				// Re-keyed under the new path, so the user's cache finds the alias there.
				aliasMap.remove(aliasEntry.getKey());
				aliasMap.put(new AliasKey(aliasEntry.getKey().getUserName(), pathAfterRename), alias);	        	
	        }	        
		}	
	}

	/**
	 * Distinct user IDs from all current HTTP user sessions; a user with several sessions appears
	 * once.
	 */
	private Vector getOnlineUserIds()
	{
        Vector onlineUsers = new Vector();
        Enumeration sessions = HttpUtil.getHttpRptServer().getUserSessionManager().getAllUserSessions();
        while (sessions.hasMoreElements())
        {
            UserSession session = (UserSession) sessions.nextElement();
            if (!onlineUsers.contains(session.getUserID()))
            {
            	onlineUsers.add(session.getUserID());
            }
        }

        return onlineUsers;
	}
}
