/*
 * Extends a tree node with its version number and name, the id of its resource, the ResourceInfo
 * it holds, and a VersionRecord view for a user.
 */
package jet.server.intf.resource;

import jet.server.api.VersionRecord;

/**
 * A version of a resource.
 */
public interface Version extends Node {
	int getVersionNumber();

	String getVersionName();

	int getResourceID();

	ResourceInfo getEntity();

	void setEntity(ResourceInfo entity);

	VersionRecord toVersionRecord(ResourceTreeManager manager, String userName);
}
