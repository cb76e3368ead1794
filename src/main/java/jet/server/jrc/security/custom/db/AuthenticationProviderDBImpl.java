package jet.server.jrc.security.custom.db;

import java.sql.SQLException;
import java.util.Vector;

import jet.server.api.custom.security.AuthenticationProvider;
import jet.server.api.custom.security.AuthorizationProvider;
import jet.server.log.ServiceLogger;

/**
 * The administrators of the realms: the users who have the built-in administrator role, given
 * directly, through a group (or its parent groups) or through a sub-role of it.
 */
public class AuthenticationProviderDBImpl implements AuthenticationProvider, AuthorizationProvider {
	/** The built-in role of the realm's administrators. */
	public static final String ADMIN_ROLE = "Administrator";

	private final SecurityStore store;

	public AuthenticationProviderDBImpl(SecurityStore store) {
		this.store = store;
	}

	public boolean isAdminUser(String realm, String userName) {
		if (userName == null)
			return false;
		try {
			if (!store.exists(realm, SecurityStore.USER, userName))
				return false;
			Vector groups = new Vector();
			Vector direct = store.getParents(realm, SecurityStore.GROUP_USER, userName);
			for (int i = 0; i < direct.size(); i++)
				closure(realm, SecurityStore.GROUP_SUBGROUP, (String) direct.get(i), groups);
			Vector roles = new Vector();
			Vector given = store.getParents(realm, SecurityStore.ROLE_USER, userName);
			for (int i = 0; i < groups.size(); i++)
				given.addAll(store.getParents(realm, SecurityStore.ROLE_GROUP, (String) groups.get(i)));
			for (int i = 0; i < given.size(); i++)
				closure(realm, SecurityStore.ROLE_SUBROLE, (String) given.get(i), roles);
			return roles.contains(ADMIN_ROLE);
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	/** Adds the name and, through the relation, its parents. */
	private void closure(String realm, int rtype, String name, Vector names) throws SQLException {
		if (names.contains(name))
			return;
		names.add(name);
		Vector parents = store.getParents(realm, rtype, name);
		for (int i = 0; i < parents.size(); i++)
			closure(realm, rtype, (String) parents.get(i), names);
	}
}
