package jet.server.api.custom.security.group;

import java.util.Iterator;
import java.util.Properties;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoSuchGroupException;

/**
 * The groups of a realm. Iterators are never null.
 */
public interface GroupProvider {
	/** The names of all groups of the realm. */
	Iterator getAllGroups(String realm) throws JRCustomerException;

	/** The group's fields; never null for an existing group. */
	Properties getGroupProperties(String realm, String group) throws NoSuchGroupException, JRCustomerException;

	/** The names of the group's direct sub-groups. */
	Iterator getSubGroups(String realm, String group) throws JRCustomerException, NoSuchGroupException;
}
