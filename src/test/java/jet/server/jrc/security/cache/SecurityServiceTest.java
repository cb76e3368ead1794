/*
 * Tests SecurityServiceImpl and its CachedSecurityDataImpl cache over a fresh in-memory database
 * for each test. setUp opens GlobalDataService on a new HSQLDB memory URL, starts the service for
 * one realm with an admin account, and seeds two roles, a group and two users with their links; a
 * SecurityStore on the same database lets tests change stored properties behind the cache. The
 * tests check lookups and listings, stale versus refreshed reads, providers that answer null, ACL
 * evaluation, and that a started server creates its configured administrator once.
 */
package jet.server.jrc.security.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.cs.jacl.JAcl;
import jet.server.ServerEnvBuilder;
import jet.server.db.core.GlobalDataService;
import jet.server.intf.security.SecurityService;
import jet.server.intf.security.User;
import jet.server.jrc.security.GroupImpl;
import jet.server.jrc.security.JSPermissionImpl;
import jet.server.jrc.security.PermissionUtil;
import jet.server.jrc.security.RoleImpl;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrc.security.UserImpl;
import jet.server.jrc.security.config.SecurityProvidersManagerImpl;
import jet.server.jrc.security.config.intf.SecurityProvidersManager;
import jet.server.jrc.security.custom.SecurityUtil;
import jet.server.jrc.security.custom.db.SecurityStore;
import jet.server.jrserver.JRRptServer;
import jet.server.jrserver.JRRptServerTest;

public class SecurityServiceTest {
	private static final String REALM = "realm1";
	/**
	 * Appended to the memory URL, this counter gives each test its own database, so no rows carry
	 * over between tests.
	 */
	private static int dbCount;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SecurityStore store;
	private SecurityServiceImpl svc;

	@Before
	public void setUp() throws Exception {
		Properties p = new Properties();
		p.setProperty("driver", GlobalDataService.DRIVER);
		p.setProperty("url", "jdbc:hsqldb:mem:sec" + (dbCount++));
		p.setProperty("user", "SA");
		p.setProperty("password", "");
		GlobalDataService.open(p);
		store = new SecurityStore(GlobalDataService.getInstance().getDatabase());
		// Starting also creates the Administrator role, which the role listings below count next
		// to sales and staff.
		svc = SecurityServiceImpl.start(REALM, GlobalDataService.getInstance().getDatabase(), "admin", "secret");
		svc.createRole("sales", "Sales");
		svc.createRole("staff", "Staff");
		svc.createGroup("east", "East office");
		svc.createUser("ann", "a1", null);
		svc.createUser("bob", "b1", null);
		// Ann holds sales directly; bob holds no role himself, but his group east holds staff,
		// which the ACL test relies on.
		svc.addUserToRole("ann", "sales");
		svc.addUserToGroup("bob", "east");
		svc.addRoleToGroup("staff", "east");
	}

	@After
	public void tearDown() {
		GlobalDataService.close();
	}

	@Test
	public void usersRolesAndGroups() throws Exception {
		// a new security data preloads every role and group
		svc = SecurityServiceImpl.start(REALM, GlobalDataService.getInstance().getDatabase(), "admin", "secret");
		// The cache field is read directly to check what was preloaded, not what a lookup would
		// fetch on demand.
		CachedSecurityDataImpl data = (CachedSecurityDataImpl) svc.getSecurityData();
		for (String role : new String[] {"Administrator", "sales", "staff"})
			assertNotNull(role, data.securityCache.getRole(role));
		assertNotNull(data.securityCache.getGroup("east"));
		assertEquals(Arrays.asList("staff"), svc.getGroup("east").getRoleNames());

		assertEquals(Arrays.asList("sales"), svc.getRolesNameByUser("ann"));
		assertEquals(Arrays.asList("east"), svc.getGroupsNameByUser("bob"));
		assertEquals(Arrays.asList("ann"), svc.getUsersNameByRole("sales"));
		assertEquals(Arrays.asList("bob"), svc.getUsersNameByGroup("east"));
		assertEquals(Arrays.asList("Administrator", "sales", "staff"), svc.getAllRolesName());

		// a cache hit is kept by getUser/getRole and refreshed by the integrity forms
		User ann = svc.getUser("ann");
		// The store writes behind the service, so the cached ann keeps no full name and sales
		// keeps "Sales", while the integrity forms read "Ann Lee" and "Sales team".
		store.setProperty(REALM, SecurityStore.USER, "ann", "user_fullname", "Ann Lee");
		store.setProperty(REALM, SecurityStore.ROLE, "sales", "role_description", "Sales team");
		assertSame(ann, data.getUser("ann"));
		assertNull(((UserImpl) data.getUser("ann")).getFullName());
		assertEquals("Sales", ((RoleImpl) data.getRole("sales")).getDescription());
		assertEquals("Ann Lee", ((UserImpl) data.getIntegrityUser("ann")).getFullName());
		assertEquals("Sales team", ((RoleImpl) data.getIntegrityRole("sales")).getDescription());

		// listings; the admin-only forms answer empty for anyone else
		assertEquals(3, data.getAllUsers().length);
		// Three users (admin, ann, bob), three roles and one group are listed; given "ann" or
		// "bob" instead of the admin, the same listings come back empty.
		assertEquals(3, data.getAllRoles().length);
		assertEquals(1, data.getAllGroups().length);
		assertEquals(3, data.getAllUsers("admin").size());
		assertEquals(1, data.getAllGroups("admin").size());
		assertTrue(data.getAllUsers("ann").isEmpty());
		assertTrue(data.getAllRoles("ann").isEmpty());
		assertTrue(data.getAllGroups("bob").isEmpty());
		assertTrue(svc.isAdminUser("admin"));
		assertFalse(svc.isAdminUser("ann"));

		// user expiry
		assertFalse(((UserImpl) svc.getUser("bob")).isNeverExpire());
		// Bob starts with an expiry time of 30 and no never-expire flag; the two properties set
		// through the service show in the next getUser.
		assertEquals(30, ((UserImpl) svc.getUser("bob")).getExpireTime());
		svc.setUserProperty("bob", "user_never_expire", "true");
		svc.setUserProperty("bob", "user_expire_time", "90");
		assertTrue(((UserImpl) svc.getUser("bob")).isNeverExpire());
		assertEquals(90, ((UserImpl) svc.getUser("bob")).getExpireTime());
		assertNotNull(((UserImpl) svc.getUser("bob")).getLastModifyTime());
	}

	/** The built-in providers, whose methods named in nulls answer null as a custom provider may. */
	private SecurityProvidersManager answeringNull(final Set nulls) {
		// The outer proxy forwards each manager call to the real manager and wraps the provider it
		// returns in a second proxy over all that provider's interfaces. That inner proxy answers
		// null for any method named in nulls and forwards the rest, rethrowing the provider's own
		// exception instead of the reflective wrapper. The set is read on every call, so a test
		// can change it after building the data.
		final SecurityProvidersManager real = new SecurityProvidersManagerImpl(store);
		return (SecurityProvidersManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {SecurityProvidersManager.class}, (p, m, a) -> {
					final Object provider = m.invoke(real, a);
					return Proxy.newProxyInstance(getClass().getClassLoader(), provider.getClass().getInterfaces(), (q, n, b) -> {
						if (nulls.contains(n.getName()))
							return null;
						try {
							return n.invoke(provider, b);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
				});
	}

	@Test
	public void providerAnsweringNullIsTakenAsNothing() throws Exception {
		Set nulls = new HashSet();
		// The data is built before any method answers null, and temps, west and north are created
		// after it.
		CachedSecurityDataImpl data = new CachedSecurityDataImpl(REALM, answeringNull(nulls));
		svc.createRole("temps", "Temps");
		svc.createGroup("west", "West office");
		svc.createGroup("north", "North office");
		// null properties leave a cached role or group as it was
		nulls.addAll(Arrays.asList("getRoleProperties", "getGroupProperties"));
		// Although temps, west and north now exist, the role and group listings still count only
		// three roles and one group.
		assertEquals("Sales", ((RoleImpl) data.getIntegrityRole("sales")).getDescription());
		assertEquals("East office", ((GroupImpl) data.getIntegrityGroup("east")).getDescription());
		assertEquals(3, data.getAllRoles().length);
		assertEquals(1, data.getAllGroups().length);
		// null relations of the roles and groups not cached yet list nothing
		nulls.clear();
		// Ann's roles and bob's groups still list correctly while these relation queries answer
		// null, and west, created after the data was built, gets an empty list of parent groups
		// rather than null.
		nulls.addAll(Arrays.asList("getUsersByRole", "getSubUsers", "getSubGroups"));
		assertEquals(Arrays.asList("sales"), ((User) data.getUser("ann")).getParentRoleNames());
		assertEquals(Arrays.asList("east"), ((User) data.getUser("bob")).getGroupNames());
		assertEquals(0, ((GroupImpl) data.getGroup("west")).getParentGroupNames().size());
	}

	@Test
	public void aclsGrantAndRefuseAsStored() throws Exception {
		{
			// The array holds users, roles and groups in that order, as the getPermissions index
			// checks below confirm; a.cls gets a user and a role entry, b.cls only the group east,
			// with null standing in for the unused kinds.
			Hashtable users = new Hashtable();
			users.put("ann", "1");
			Hashtable roles = new Hashtable();
			roles.put("staff", "3");
			svc.setPermissions("/Reports/a.cls", 2, new Hashtable[] {users, roles, new Hashtable()});
			Hashtable groups = new Hashtable();
			groups.put("east", "8");
			svc.setPermissions("/Reports/b.cls", 2, new Hashtable[] {null, null, groups});
		}
		CachedSecurityDataImpl data = (CachedSecurityDataImpl) svc.getSecurityData();
		User ann = svc.getUser("ann");
		User bob = svc.getUser("bob");

		JAcl a = data.getAcl("/Reports/a.cls", 2);
		assertEquals(SecurityUtil.createAclName("/Reports/a.cls", 2), a.getName());
		// Asking again with unchanged permissions returns the same ACL object.
		assertSame(a, data.getAcl("/Reports/a.cls", 2));
		assertTrue(a.checkPermission(ann, JSPermissionImpl.READ));
		assertFalse(a.checkPermission(ann, JSPermissionImpl.WRITE));
		// bob holds the role staff through his group
		assertTrue(a.checkPermission(bob, JSPermissionImpl.WRITE));
		assertFalse(a.checkPermission(bob, JSPermissionImpl.DELETE));
		// b.cls grants only to group east, so bob passes through it and ann, outside east, is
		// refused.
		JAcl b = data.getAcl("/Reports/b.cls", 2);
		assertTrue(b.checkPermission(bob, JSPermissionImpl.DELETE));
		assertFalse(b.checkPermission(ann, JSPermissionImpl.READ));

		// role inheritance: the users of a sub-role hold the parent role's permissions
		svc.addSubRole("staff", "sales");
		// Once sales is a sub-role of staff, ann gains staff's write on a.cls but still not
		// delete, which the admin has.
		assertTrue(svc.checkPermission("ann", "/Reports/a.cls", 2, JSPermissionImpl.WRITE));
		assertFalse(svc.checkPermission("ann", "/Reports/a.cls", 2, JSPermissionImpl.DELETE));
		assertTrue(svc.checkPermission("admin", "/Reports/a.cls", 2, JSPermissionImpl.DELETE));

		// changed permissions give a new ACL
		svc.setPermissions("/Reports/a.cls", 2, new Hashtable[0]);
		// Replacing the permissions with an empty array yields a new ACL with no role entries,
		// while b.cls keeps its group entry.
		assertNotSame(a, data.getAcl("/Reports/a.cls", 2));
		assertFalse(svc.checkPermission("bob", "/Reports/a.cls", 2, JSPermissionImpl.READ));
		assertEquals(0, svc.getPermissions("/Reports/a.cls", 2)[1].size());
		assertEquals("8", svc.getPermissions("/Reports/b.cls", 2)[2].get("east"));

		// the realm-wide privilege ACL
		svc.setPrivileges(SecurityStore.ROLE, "staff", new String[] {"SCHEDULE"});
		// Bob gets SCHEDULE through east and staff, but no privilege that was not granted.
		JAcl ext = data.getExtendAcl();
		assertEquals("JAcl{extendAcl}", ext.getName());
		assertTrue(ext.checkPermission(bob, PermissionUtil.SCHEDULE));
		assertFalse(ext.checkPermission(bob, PermissionUtil.PUBLISH));
		assertFalse(svc.checkPrivilege("bob", PermissionUtil.ADHOC));
	}

	@Test
	public void startCreatesTheAdministratorOnceFromTheSettings() throws Exception {
		// This test drops the service opened by setUp and instead starts a whole server twice on a
		// new home whose settings name root as the administrator.
		GlobalDataService.close();
		File home = tmp.newFolder("home");
		JRRptServerTest.useFreePort(home);
		try (FileWriter w = new FileWriter(new File(home, ServerEnvBuilder.SETTINGS_FILE), true)) {
			w.write("admin.user=root\nadmin.password=pw1\n");
		}
		for (int i = 0; i < 2; i++) {
			JRRptServer server = new JRRptServer(home.getPath());
			server.start();
			try {
				SecurityService s = UserDataToolkit.getSecurityService();
				assertTrue(s.isAdminUser("root"));
				assertEquals("pw1", ((UserImpl) s.getUser("root")).getPassword());
				assertEquals(Arrays.asList("Administrator"), s.getRolesNameByUser("root"));
				// Carl is made an administrator in the first run and is still one in the second,
				// so the second start does not rebuild the Administrator role's members.
				if (i == 0) {
					((SecurityServiceImpl) s).createUser("carl", "c1", null);
					((SecurityServiceImpl) s).addUserToRole("carl", "Administrator");
				} else {
					assertTrue(s.isAdminUser("carl"));
				}
			} finally {
				server.stop();
			}
		}
	}
}
