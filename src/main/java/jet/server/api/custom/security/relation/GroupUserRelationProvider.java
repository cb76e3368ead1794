package jet.server.api.custom.security.relation;

import java.util.Iterator;

import jet.server.api.custom.JRCustomerException;
import jet.server.api.exception.NoSuchGroupException;

/**
 * Which users are in a group.
 */
public interface GroupUserRelationProvider {
	/** The names of the users in the group; never null. */
	Iterator getSubUsers(String realm, String group) throws NoSuchGroupException, JRCustomerException;
}
