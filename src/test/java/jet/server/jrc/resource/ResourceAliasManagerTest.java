/*
 * Exercises ResourceAliasManagerImpl on a running server. It covers setting, listing and deleting
 * aliases for users, roles and groups with admin checks, and the per-user alias cache filled at
 * login and kept current while the user is online. It also covers alias trees, and how renaming
 * resources or alias nodes rewrites the stored paths. Each test starts a new server in a temporary
 * home with admin credentials appended to server.properties, then creates the principals through
 * the security service. Restarts go through startServer so rm and am point at the new server's
 * managers. Cache lookups take alias paths in upper case.
 */
package jet.server.jrc.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jet.server.api.UserSession;
import jet.server.api.admin.ResourceAlias;
import jet.server.api.exception.NoPrivilegeException;
import jet.server.intf.resource.Node;
import jet.server.jrc.JRRemoteResourceManager;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.jrc.security.cache.SecurityServiceImpl;
import jet.server.jrserver.JRResourceManager;
import jet.server.jrserver.JRRptServer;
import jet.server.jrserver.JRRptServerTest;
import jet.server.util.ui.AliasNode;
import jet.server.util.ui.AliasTree;
import jet.server.util.ui.UITree;

/**
 * Resource aliases on a started server with admin, users ann and bob, role staff (ann) and group
 * sales (ann, bob). Users log in and out through the resource manager.
 */
public class ResourceAliasManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private JRRptServer server;
	private JRResourceManager rm;
	private ResourceAliasManagerImpl am;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		// Gives this home a free port so the started server does not clash with others.
		JRRptServerTest.useFreePort(home);
		// The FileWriter opens in append mode, so the admin lines are added to the existing
		// properties rather than replacing them.
		try (FileWriter w = new FileWriter(new File(home, "bin/server.properties"), true)) {
			w.write("admin.user=admin\nadmin.password=pw\n");
		}
		startServer();
		SecurityServiceImpl sec = (SecurityServiceImpl) UserDataToolkit.getSecurityService();
		sec.createUser("ann", "pw", null);
		sec.createUser("bob", "pw", null);
		sec.createRole("staff", "");
		sec.createGroup("sales", "");
		sec.addUserToRole("ann", "staff");
		sec.addUserToGroup("ann", "sales");
		sec.addUserToGroup("bob", "sales");
	}

	/**
	 * Reassigns server, rm and am; the caller stops the previous server first.
	 */
	private void startServer() throws Exception {
		server = new JRRptServer(home.getPath());
		server.start();
		rm = (JRResourceManager) server.getResourceManager();
		am = server.getResourceAliasManager();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Turns alternating key and value arguments into a Hashtable; the argument count must be even.
	 */
	private static Hashtable props(String... kv) {
		Hashtable p = new Hashtable();
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return p;
	}

	/**
	 * Sorts "alias=resource" strings in a TreeSet, so the order of the returned Vector does not
	 * matter to the asserts.
	 */
	private static String paths(Vector aliases) {
		TreeSet s = new TreeSet();
		for (int i = 0; i < aliases.size(); i++) {
			ResourceAlias a = (ResourceAlias) aliases.elementAt(i);
			s.add(a.aliasPath() + "=" + a.resourcePath());
		}
		return s.toString();
	}

	/**
	 * Reads the in-memory map of valid aliases, keyed by the upper-case alias path, and gives
	 * "principal:resource" or null when no alias is cached there.
	 */
	private String cached(String user, String upperPath) {
		ResourceAlias a = (ResourceAlias) am.getValidAliasesOfUser(user).get(upperPath);
		return a == null ? null : a.principalName() + ":" + a.resourcePath();
	}

	@Test
	public void setQueryAndDeleteAliases() throws Exception {
		// A null return means success; failures come back as message strings.
		assertNull(am.setAliasForUser("admin", "ann", "/Mine", "/Sales", false));
		assertNull(am.setAliasForUser("admin", "ann", "/Mine/Cat", "/Sales/sales.cat", true));
		// A nested alias needs its parent alias path to exist, and /Gone does not.
		assertTrue(am.setAliasForUser("admin", "ann", "/Gone/X", "/Sales", false).contains("'/Gone' does not exist"));
		// Only an admin may set aliases; bob gets a "not an admin" message.
		assertTrue(am.setAliasForUser("bob", "ann", "/B", "/Sales", false).contains("not an admin"));
		assertNull(am.setAliasForRole("admin", "staff", "/Team", "/RoleTeam", false));
		assertNotNull(am.setAliasForRole("admin", "staff", "/None/X", "/Sales", false));
		// Role and group aliases may share the path /Team with different resources.
		assertNull(am.setAliasForGroup("admin", "sales", "/Team", "/GroupTeam", false));
		assertNotNull(am.setAliasForGroup("admin", "sales", "/None/X", "/Sales", false));
		// Setting /Mine again replaces its resource, as the next listing shows (/Mine=/Sales2).
		assertNull(am.setAliasForUser("admin", "ann", "/Mine", "/Sales2", false));

		assertEquals("[/Mine/Cat=/Sales/sales.cat, /Mine=/Sales2]", paths(am.getAliasesOfUser("admin", "ann")));
		// A user may read his own aliases, while bob reading ann's, or ann reading her own role's,
		// gets null.
		assertEquals(2, am.getAliasesOfUser("ann", "ann").size());
		assertNull(am.getAliasesOfUser("bob", "ann"));
		assertNull(am.getAliasesOfRole("ann", "staff"));
		assertEquals("[/Team=/GroupTeam]", paths(am.getAliasesOfGroup("admin", "sales")));
		assertTrue(am.hasAliasOfUser("admin", "ann") && am.hasAliasOfRole("admin", "staff") && am.hasAliasOfGroup("admin", "sales"));
		assertFalse(am.hasAliasOfUser("admin", "bob"));
		assertEquals("[ann]", am.allAssignedUsers("admin").toString());
		assertEquals("[staff]", am.allAssignedRoles("admin").toString());
		assertEquals("[sales]", am.allAssignedGroups("admin").toString());
		assertNull(am.allAssignedUsers("bob"));
		// The last argument given to setAliasForUser is what hiddenSubalias reports (true for
		// /Mine/Cat, false for /Mine), and the path match ignores case.
		assertTrue(am.hiddenSubaliasUser("admin", "ann", "/mine/cat"));
		assertFalse(am.hiddenSubaliasUser("admin", "ann", "/Mine"));
		assertFalse(am.hiddenSubaliasRole("admin", "staff", "/Team"));

		// The restart proves the aliases were stored, not only cached.
		server.stop();
		startServer();
		am.deleteAliasOfUser("admin", "ann", "/MINE/CAT");
		assertEquals("[/Mine=/Sales2]", paths(am.getAliasesOfUser("admin", "ann")));
		// A delete by the non-admin bob raises nothing and removes nothing.
		am.deleteAliasOfRole("bob", "staff", "/TEAM");
		assertTrue(am.hasAliasOfRole("admin", "staff"));
		am.deleteAliasOfRole("admin", "staff", "/TEAM");
		am.deleteAllAliasesOfGroup("admin", "sales");
		am.deleteAllAliasesOfUser("admin", "ann");
		assertTrue(am.allAssignedUsers("admin").isEmpty() && am.allAssignedRoles("admin").isEmpty()
				&& am.allAssignedGroups("admin").isEmpty());
	}

	@Test
	public void loginLoadsOwnThenRoleThenGroupAliasesAndLogoutDropsThem() throws Exception {
		// Precedence example: ann's own /Shared beats the role's, and the role's /Team beats the
		// group's; bob is only in sales, so he gets the group's /Team.
		am.setAliasForUser("admin", "ann", "/Shared", "/Own", false);
		am.setAliasForRole("admin", "staff", "/Shared", "/RoleShared", false);
		am.setAliasForRole("admin", "staff", "/Team", "/RoleTeam", false);
		am.setAliasForGroup("admin", "sales", "/Team", "/GroupTeam", false);
		am.setAliasForGroup("admin", "sales", "/Group", "/GroupRes", false);
		// Loading aliases also registers the user as online, as the session list below shows.
		rm.loadUserResAliasToMem("ann");
		rm.loadUserResAliasToMem("bob");
		assertEquals("ann:/Own", cached("ann", "/SHARED"));
		assertEquals("staff:/RoleTeam", cached("ann", "/TEAM"));
		assertEquals("sales:/GroupRes", cached("ann", "/GROUP"));
		assertEquals("sales:/GroupTeam", cached("bob", "/TEAM"));
		assertNull(cached("bob", "/SHARED"));
		TreeSet online = new TreeSet();
		for (Enumeration e = server.getUserSessionManager().getAllUserSessions(); e.hasMoreElements();) {
			online.add(((UserSession) e.nextElement()).getUserID());
		}
		assertEquals("[ann, bob]", online.toString());

		// set while online: the cache follows
		am.setAliasForUser("admin", "ann", "/Shared/Sub", "/Own/sub", false);
		// Only ann is in staff, so only her cache gains /LATE.
		am.setAliasForRole("admin", "staff", "/Late", "/RoleLate", false);
		assertEquals("staff:/RoleLate", cached("ann", "/LATE"));
		assertNull(cached("bob", "/LATE"));

		// isAliasNode matches an alias path exactly, while isAliasSubNode matches paths below one.
		assertTrue(am.isAliasNode("/SHARED/SUB", "ann"));
		assertFalse(am.isAliasNode("/SHARED/SUB/X", "ann"));
		assertTrue(am.isAliasSubNode("/SHARED/SUB/X", "ann"));
		assertFalse(am.isAliasSubNode("/OTHER/X", "ann"));
		// getAlias gives the nearest enclosing alias, ignoring case: /SHARED/SUB/X/Y resolves to
		// /Shared/Sub.
		assertEquals("/Shared/Sub", am.getAlias("/SHARED/SUB/X/Y", "ann").aliasPath());
		assertEquals("/Shared", am.getAlias("/shared", "ann").aliasPath());
		assertNull(am.getAlias("/OTHER/X", "ann"));
		assertEquals("/Shared", am.getParentAlias("/SHARED/SUB", "ann").aliasPath());
		assertEquals("[/Shared/Sub=/Own/sub]", paths(am.getSubAliases("/Shared", "ann")));
		// Only direct children of the given path are listed, so /Shared/Sub is left out here.
		assertEquals("[/Group=/GroupRes, /Late=/RoleLate, /Shared=/Own, /Team=/RoleTeam]", paths(am.getSubAliases("/", "ann")));
		assertEquals("/Shared/Sub", am.getAliasName(am.getAlias("/SHARED/SUB", "ann")));

		// Removal drops ann's cache and her session; bob's stay.
		rm.rmUserResAliasFromMem("ann");
		assertNull(am.getValidAliasesOfUser("ann"));
		assertNotNull(am.getValidAliasesOfUser("bob"));
		assertFalse(server.getUserSessionManager().getAllUserSessions().nextElement() == null);
		assertEquals("bob", ((UserSession) server.getUserSessionManager().getAllUserSessions().nextElement()).getUserID());
	}

	@Test
	public void aliasTreeOfAPrincipal() throws Exception {
		// Creates /Sales and /Sales/Q1 as real folders; /Missing has no node.
		rm.addFolder("defaultRealm", "/", props("jrs.uid", "admin", "jrs.node_name", "Sales"));
		rm.addFolder("defaultRealm", "/Sales", props("jrs.uid", "admin", "jrs.node_name", "Q1"));
		am.setAliasForUser("admin", "ann", "/Mine", "/Sales", false);
		am.setAliasForUser("admin", "ann", "/Mine/Quarter", "/Sales/Q1", true);
		am.setAliasForUser("admin", "ann", "/Else", "/Missing", false);
		Hashtable nodes = new Hashtable();
		// The node map is keyed by upper-case absolute path.
		Vector all = ((JRRemoteResourceManager) rm.getRptResourceManager()).getResourceTreeManager().getAllNodes();
		for (int i = 0; i < all.size(); i++) {
			Node n = (Node) all.elementAt(i);
			nodes.put(n.getAbsolutePath().toUpperCase(), n);
		}
		// Type 0 asks for a user's tree; the tree is named after the principal, and /Else is
		// included though its resource is missing, giving two root children.
		AliasTree tree = am.getAliasTreeByPrincipal("ann", (byte) 0, nodes, "ann");
		assertEquals("alias_user_ann", tree.getName());
		AliasNode root = tree.getRoot();
		assertEquals("/", root.getPath());
		assertEquals(2, root.getChildren().size());
		UITree mine = (UITree) root.getChildren().elementAt(1);
		assertEquals("Mine", mine.getName());
		assertEquals("/Mine/Quarter", ((UITree) mine.getChildren().elementAt(0)).getPath());
		// bob may not view ann's tree, and ann may not view her role's; an admin may.
		assertNull(am.getAliasTreeByPrincipal("ann", (byte) 0, nodes, "bob"));
		assertNull(am.getAliasTreeByPrincipal("staff", (byte) 1, nodes, "ann"));
		assertNotNull(am.getAliasTreeByPrincipal("staff", (byte) 1, nodes, "admin"));
		// An alias set on "/" itself still leaves the tree rooted at "/".
		am.setAliasForRole("admin", "staff", "/", "/Missing", false);
		assertEquals("/", am.getAliasTreeByPrincipal("staff", (byte) 1, nodes, "admin").getRoot().getPath());
	}

	@Test
	public void aUserRenamesOnlyHisOwnAliasesAndDeletingAllEvictsThem() throws Exception {
		am.setAliasForUser("admin", "ann", "/Mine", "/Sales", false);
		am.setAliasForUser("admin", "bob", "/Mine", "/Sales", false);
		am.setAliasForGroup("admin", "sales", "/Team", "/GroupTeam", false);
		rm.loadUserResAliasToMem("ann");
		rm.loadUserResAliasToMem("bob");
		// bob renames his own /Mine alias node to Own; ann's alias with the same path keeps its
		// name.
		rm.setNodeProperties("bob", "/Mine", props("jrs.is_alias", "true", "jrs.node_name", "Own"), null);
		assertEquals("[/Mine=/Sales]", paths(am.getAliasesOfUser("admin", "ann")));
		assertEquals("[/Own=/Sales]", paths(am.getAliasesOfUser("admin", "bob")));
		assertTrue(am.isAliasNode("/MINE", "ann") && am.isAliasNode("/OWN", "bob"));

		// Deleting all of bob's user aliases evicts them from his cache, while the group alias he
		// inherits stays.
		am.deleteAllAliasesOfUser("admin", "bob");
		assertNull(am.getAlias("/OWN", "bob"));
		assertEquals("sales:/GroupTeam", cached("bob", "/TEAM"));
	}

	@Test
	public void renamesUpgradeResourcePathsAndAliasPaths() throws Exception {
		// Only /Sales is created; /Sales/Q1 and /Sales2 exist only as alias targets.
		rm.addFolder("defaultRealm", "/", props("jrs.uid", "admin", "jrs.node_name", "Sales"));
		am.setAliasForUser("admin", "ann", "/Mine", "/Sales", false);
		am.setAliasForUser("admin", "ann", "/Mine/Q1", "/Sales/Q1", false);
		am.setAliasForUser("admin", "ann", "/Mine2", "/Sales2", false);
		am.setAliasForRole("admin", "staff", "/Team", "/Sales", false);
		rm.loadUserResAliasToMem("ann");

		// Renaming /Sales to Revenue rewrites /Sales and /Sales/Q1 in user and role aliases, but
		// not /Sales2, which only shares the text prefix.
		rm.setNodeProperties("admin", "/Sales", props("jrs.node_name", "Revenue"), null);
		assertEquals("[/Mine/Q1=/Revenue/Q1, /Mine2=/Sales2, /Mine=/Revenue]", paths(am.getAliasesOfUser("admin", "ann")));
		assertEquals("[/Team=/Revenue]", paths(am.getAliasesOfRole("admin", "staff")));
		// The cached case may differ from the stored one, so the compare ignores case.
		assertTrue(cached("ann", "/MINE/Q1").equalsIgnoreCase("ann:/Revenue/Q1"));
		assertTrue(cached("ann", "/MINE2").equalsIgnoreCase("ann:/Sales2"));

		// Renaming the alias node /Mine to Own moves its child /Mine/Q1 to /Own/Q1 as well; the
		// listing is compared in upper case.
		rm.setNodeProperties("admin", "/Mine", props("jrs.is_alias", "true", "jrs.node_name", "Own"), null);
		assertEquals("[/MINE2=/SALES2, /OWN/Q1=/REVENUE/Q1, /OWN=/REVENUE]", paths(am.getAliasesOfUser("admin", "ann")).toUpperCase());
		assertTrue(am.isAliasNode("/OWN/Q1", "ann"));
		assertFalse(am.isAliasNode("/MINE", "ann"));
		assertEquals("/Own", am.getParentAlias("/OWN/Q1", "ann").aliasPath());
		try {
			// A non-admin renaming a role alias gets NoPrivilegeException, and the role alias
			// keeps its path.
			rm.setNodeProperties("bob", "/Team", props("jrs.is_alias", "true", "jrs.node_name", "Crew"), null);
			fail("a role alias is renamed by administrators only");
		} catch (NoPrivilegeException e) {
			assertEquals("[/Team=/Revenue]", paths(am.getAliasesOfRole("admin", "staff")));
		}

		// After the restart the reloaded cache still shows both renames, so they were stored.
		server.stop();
		startServer();
		rm.loadUserResAliasToMem("ann");
		assertTrue(cached("ann", "/OWN/Q1").equalsIgnoreCase("ann:/Revenue/Q1"));
		assertEquals("staff:/Revenue", cached("ann", "/TEAM"));
	}
}
