/*
 * Reads from the SecurityStore which users and groups have a role, and which users belong to a
 * group. Each public method passes a parent type and a relation type to children, which checks
 * that the parent exists before listing the related names. A null from children becomes
 * NoSuchRoleException or NoSuchGroupException, depending on the parent. SQL failures surface as
 * JRCustomerException.
 */
package jet.server.jrc.security.custom.db.relation;

import java.sql.SQLException;
import java.util.Iterator;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.custom.security.relation.GroupUserRelationProvider;
import jet.server.api.custom.security.relation.RoleGroupRelationProvider;
import jet.server.api.custom.security.relation.RoleUserRelationProvider;
import jet.server.api.exception.NoSuchGroupException;
import jet.server.api.exception.NoSuchRoleException;
import jet.server.jrc.security.custom.db.SecurityStore;

/**
 * Which users and groups have a role and which users are in a group, kept in the system database.
 */
public class RelationProviderDBImpl implements RoleGroupRelationProvider, RoleUserRelationProvider,
		GroupUserRelationProvider {
	private final SecurityStore store;

	public RelationProviderDBImpl(SecurityStore store) {
		this.store = store;
	}

	public Iterator getGroupsByRole(String realm, String role) throws NoSuchRoleException, JRCustomerException {
		// ROLE is the type checked for existence, and ROLE_GROUP is the relation whose children
		// are read.
		Iterator it = children(realm, SecurityStore.ROLE, SecurityStore.ROLE_GROUP, role);
		if (it == null)
			throw new NoSuchRoleException(role);
		return it;
	}

	public Iterator getUsersByRole(String realm, String role) throws NoSuchRoleException, JRCustomerException {
		Iterator it = children(realm, SecurityStore.ROLE, SecurityStore.ROLE_USER, role);
		if (it == null)
			throw new NoSuchRoleException(role);
		return it;
	}

	public Iterator getSubUsers(String realm, String group) throws NoSuchGroupException, JRCustomerException {
		// Here the parent is a group, checked as GROUP, and its users are read from the GROUP_USER
		// relation.
		Iterator it = children(realm, SecurityStore.GROUP, SecurityStore.GROUP_USER, group);
		if (it == null)
			throw new NoSuchGroupException(group);
		return it;
	}

	/** The children of the relation, or null when the parent does not exist. */
	private Iterator children(String realm, int ptype, int rtype, String parent) throws JRCustomerException {
		try {
			// Returning null rather than throwing lets each caller raise the exception that fits
			// its parent type.
			if (!store.exists(realm, ptype, parent))
				return null;
			return store.getChildren(realm, rtype, parent).iterator();
		} catch (SQLException e) {
			throw new JRCustomerException(e);
		}
	}
}
