package jet.server.jrc.resource;

import java.io.Serializable;

import jet.server.intf.resource.ResourceInfo;

/**
 * What a version of a Catalog resource holds: its file in the version folder.
 */
public class CatalogInfoImpl implements ResourceInfo, Serializable {
	private static final long serialVersionUID = 1L;

	private final String catalog;

	public CatalogInfoImpl(String catalog) {
		this.catalog = catalog;
	}

	/** The version's file on the admin server. */
	public String getCatalog() {
		return catalog;
	}

	public int getResourceType() {
		return 1;
	}

	public String toString() {
		return "CatalogInfoImpl[" + catalog + "]";
	}
}
