/*
 * Holds one alias: the principal's name and type, the alias path and its parent path, the resource
 * path it points at, and whether it is hidden. Only the alias path and the resource path can
 * change after construction, through their setters; the other fields are final.
 */
package jet.server.jrc.resource;

import java.io.Serializable;

import jet.server.api.admin.ResourceAlias;

/**
 * An alias as the alias table stores it and the alias cache holds it.
 */
public class ResourceAliasImpl implements ResourceAlias, Serializable {
	private static final long serialVersionUID = 1L;

	private final String principalName;
	private final byte principalType;
	private String aliasPath;
	private final String parentPath;
	private String resourcePath;
	private final boolean hidden;

	public ResourceAliasImpl(String principalName, byte principalType, String aliasPath, String parentPath,
			String resourcePath, boolean hidden) {
		this.principalName = principalName;
		this.principalType = principalType;
		this.aliasPath = aliasPath;
		this.parentPath = parentPath;
		this.resourcePath = resourcePath;
		this.hidden = hidden;
	}

	public String aliasPath() {
		return aliasPath;
	}

	public String principalName() {
		return principalName;
	}

	public byte principalType() {
		return principalType;
	}

	public String resourcePath() {
		return resourcePath;
	}

	public boolean hidden() {
		return hidden;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	/**
	 * The parent path is final and keeps its constructor value, so it is not derived from the new
	 * alias path.
	 */
	public void setAliasPath(String aliasPath) {
		this.aliasPath = aliasPath;
	}
}
