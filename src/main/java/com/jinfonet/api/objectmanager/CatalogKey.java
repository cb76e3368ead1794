package com.jinfonet.api.objectmanager;

/**
 * Names one version of a catalog; equal keys name the same catalog version.
 */
public interface CatalogKey {
	/** The catalog's path in the repository. */
	String getCatalogPath();

	/** The catalog file's last change in ms, 0 when unknown. */
	long getLastModified();

	int getCatalogVersion();
}
