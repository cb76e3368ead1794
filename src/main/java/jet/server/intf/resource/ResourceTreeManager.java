package jet.server.intf.resource;

import java.security.acl.Permission;

import jet.server.api.exception.NoSuchUserException;
import jet.server.intf.security.SecurityService;
import jet.server.intf.security.User;

/**
 * The resource tree of a realm.
 */
public interface ResourceTreeManager {
	/** Whether the user holds perm on the node. */
	boolean checkPermission(Node node, User user, Permission perm) throws NoSuchUserException;

	SecurityService getSecurityService();

	/** The node of that id, or null. */
	Node getNodeByID(int id);
}
