package jet.server.intf.resource;

import java.security.acl.Permission;
import java.util.Hashtable;

import jet.server.api.PathInfo;
import jet.server.intf.security.User;

/**
 * A node of the resource tree: a folder (type 1), a resource (type 2) or a version (type 3).
 */
public interface Node {
	int getID();

	String getName();

	String getAbsolutePath();

	String getOwnerName();

	String getDescription();

	String getCreatorName();

	long getCreateTime();

	byte getNodeType();

	boolean isRoot();

	boolean isDynamic();

	Node getParent();

	void setParent(Node parent);

	int getAclID();

	void setAclID(int aclID);

	/** Whether the user holds perm on this node. */
	boolean checkPermission(User user, Permission perm);

	/** Renames and describes the node from jrs.node_name and jrs.node_desc; true when it changed. */
	boolean setNodeProperties(Hashtable props);

	/** Sets the node's own settings from a request; true when they changed. */
	boolean setProperties(Hashtable props);

	PathInfo toPathInfo(String userID);

	void remove();
}
