package jet.server.api.admin;

import java.io.Serializable;

/**
 * An alias: a virtual path (the alias path) that stands for a resource path, given to a user
 * (principal type 0), a role (1) or a group (2).
 */
public interface ResourceAlias extends Serializable {
	String aliasPath();

	String principalName();

	/** 0 user, 1 role, 2 group. */
	byte principalType();

	String resourcePath();

	/** Whether the aliases below this one are hidden. */
	boolean hidden();
}
