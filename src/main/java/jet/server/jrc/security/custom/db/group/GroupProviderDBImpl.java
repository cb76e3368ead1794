/*
 * Reads a realm's groups, their sub-groups, permissions and privileges from the shared
 * SecurityStore. It adapts the results to the three group provider interfaces. Each method makes
 * one or two store calls with the GROUP type, or GROUP_SUBGROUP for sub-groups, and wraps any
 * SQLException in a JRCustomerException. An unknown group gives NoSuchGroupException, either from
 * a null property set or from an existence check made before the children are read.
 */
package jet.server.jrc.security.custom.db.group;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.custom.security.group.GroupPermissionProvider;
import jet.server.api.custom.security.group.GroupPrivilegeProvider;
import jet.server.api.custom.security.group.GroupProvider;
import jet.server.api.exception.NoSuchGroupException;
import jet.server.jrc.security.custom.db.SecurityStore;

/**
 * The groups of the realms, their sub-groups, permissions and privileges, kept in the system
 * database.
 */
public class GroupProviderDBImpl implements GroupProvider, GroupPermissionProvider, GroupPrivilegeProvider {
	/** "true" for a group of a directory, "false" for a group of the database. */
	public static final String TAG_GROUP_DB_TYPE = "group_db_ldapType";
	/**
	 * Set to an empty string by getGroupProperties when the stored group has no description.
	 */
	public static final String TAG_GROUP_DESCRIPTION = "group_description";

	private final SecurityStore store;

	public GroupProviderDBImpl(SecurityStore store) {
		this.store = store;
	}

	public Iterator getAllGroups(String realm) throws JRCustomerException {
		try {
			return store.getNames(realm, SecurityStore.GROUP).iterator();
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}

	/** The group's properties, with the type and description always present. */
	public Properties getGroupProperties(String realm, String group) throws NoSuchGroupException, JRCustomerException {
		Properties props;
		try {
			// Both trailing arguments are null here, while the user provider passes its two time
			// tags in these places.
			props = store.getProperties(realm, SecurityStore.GROUP, group, null, null);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
		if (props == null)
			throw new NoSuchGroupException(group);
		// Defaults fill in tags the stored row lacks, so callers can read the type and description
		// without a null check; with no stored type, the group counts as a database group.
		if (props.getProperty(TAG_GROUP_DB_TYPE) == null)
			props.setProperty(TAG_GROUP_DB_TYPE, "false");
		if (props.getProperty(TAG_GROUP_DESCRIPTION) == null)
			props.setProperty(TAG_GROUP_DESCRIPTION, "");
		return props;
	}

	public Iterator getSubGroups(String realm, String group) throws JRCustomerException, NoSuchGroupException {
		try {
			// Checked first, so an unknown group raises NoSuchGroupException instead of relying on
			// whatever getChildren returns for it.
			if (!store.exists(realm, SecurityStore.GROUP, group))
				throw new NoSuchGroupException(group);
			return store.getChildren(realm, SecurityStore.GROUP_SUBGROUP, group).iterator();
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}

	public Hashtable getGroupPermissions(String realm, String resourcePath, int type) throws JRCustomerException {
		try {
			// Not filtered by group: the store is asked about the GROUP type as a whole, for one
			// resource path and resource type.
			return store.getPermissions(realm, SecurityStore.GROUP, resourcePath, type);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}

	public Hashtable getGroupPrivileges(String realm) throws JRCustomerException {
		try {
			return store.getPrivileges(realm, SecurityStore.GROUP);
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}
}
