/*
 * Holds the fixed facts of one version of a file-backed resource. Each field is final and set once
 * by the package-private constructor, so only subclasses in this package, such as the catalog
 * record, can make one. A subclass passes the version's file as the last argument, and getRealPath
 * returns it.
 */
package jet.server.jrc.resource;

import java.util.Date;

import jet.server.api.VersionRecord;

/**
 * One version of a catalog or report resource as clients see it; its real path is the version's file.
 */
abstract class FileVersionRecordImpl implements VersionRecord {
	private static final long serialVersionUID = 1L;

	private final String versionID;
	private final String resourcePath;
	private final int versionNumber;
	private final String versionName;
	private final Date createdTime;
	private final String creator;
	private final String file;

	FileVersionRecordImpl(String versionID, String resourcePath, int versionNumber, String versionName,
			Date createdTime, String creator, String file) {
		this.versionID = versionID;
		this.resourcePath = resourcePath;
		this.versionNumber = versionNumber;
		this.versionName = versionName;
		this.createdTime = createdTime;
		this.creator = creator;
		this.file = file;
	}

	public String getVersionID() {
		return versionID;
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public String getVersionName() {
		return versionName;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public String getCreator() {
		return creator;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	/**
	 * Returns the version's own file, not the resource path the client browses, which
	 * getResourcePath returns.
	 */
	public String getRealPath() {
		return file;
	}

	public String toString() {
		// Uses the runtime subclass name, so a catalog record prints as
		// CatalogVersionRecordImpl[path vN file].
		return getClass().getSimpleName() + "[" + resourcePath + " v" + versionNumber + " " + file + "]";
	}
}
