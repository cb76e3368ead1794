/*
 * Gives one catalog version a value identity so it can serve as a hash key. Two keys are equal
 * only when path, last change and version all match, and the hash uses the same three fields.
 */
package com.jinfonet.api.objectmanager;

import java.io.Serializable;

/**
 * A catalog key of path, last change and version.
 */
public class CatalogKeyImp implements CatalogKey, Serializable {
	private static final long serialVersionUID = 1L;

	private final String catalogPath;
	private final long lastModified;
	private final int catalogVersion;

	public CatalogKeyImp(String catalogPath, long lastModified, int catalogVersion) {
		this.catalogPath = catalogPath;
		this.lastModified = lastModified;
		this.catalogVersion = catalogVersion;
	}

	public String getCatalogPath() {
		return catalogPath;
	}

	public long getLastModified() {
		return lastModified;
	}

	public int getCatalogVersion() {
		return catalogVersion;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CatalogKeyImp))
			return false;
		CatalogKeyImp k = (CatalogKeyImp) o;
		// String.valueOf lets two keys whose paths are both null compare equal without a separate
		// null check.
		return String.valueOf(catalogPath).equals(String.valueOf(k.catalogPath)) && lastModified == k.lastModified
				&& catalogVersion == k.catalogVersion;
	}

	public int hashCode() {
		// The long is folded into an int by XORing its two halves. Because only the fields
		// compared in equals are used, equal keys always get equal hashes.
		return String.valueOf(catalogPath).hashCode() * 37 + (int) (lastModified ^ (lastModified >>> 32)) * 17
				+ catalogVersion;
	}

	public String toString() {
		return catalogPath + "[version=" + catalogVersion + ", lastModified=" + lastModified + "]";
	}
}
