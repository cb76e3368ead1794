/*
 * Extends a node row with the columns of FolderTable: real path, owner, version limit, archive
 * flags, sharing and dynamic-resource flag. The fields are plain and mutable.
 * FolderTable.readRecords fills them from stored rows, and FolderTable's fill() writes them back
 * in column order.
 */
package jet.server.db.resource;

/**
 * A folder or resource row: the node row with the row of the folder table. For a resource the
 * real path is the resource's file.
 */
public class FolderRecord extends NodeRecord {
	private static final long serialVersionUID = 1L;

	private String realPath;
	private String ownerName;
	/**
	 * Stays 0 until it is set; FolderTable writes it into MAXVERSIONAMOUNT.
	 */
	private int maxVersionAmount;
	private boolean archiveNewVersion;
	private boolean enableArchivePolicy;
	private boolean shared;
	/**
	 * Set through setEnalbeDynamicResource and read through isEnableDynamicResource; FolderTable
	 * stores it as ENABLEDYNAMIC.
	 */
	private boolean enableDynamicResource;

	public FolderRecord() {
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public int getMaxVersionAmount() {
		return maxVersionAmount;
	}

	public void setMaxVersionAmount(int maxVersionAmount) {
		this.maxVersionAmount = maxVersionAmount;
	}

	public boolean isArchiveNewVersion() {
		return archiveNewVersion;
	}

	public void setArchiveNewVersion(boolean archiveNewVersion) {
		this.archiveNewVersion = archiveNewVersion;
	}

	public boolean isEnableArchivePolicy() {
		return enableArchivePolicy;
	}

	public void setEnableArchivePolicy(boolean enableArchivePolicy) {
		this.enableArchivePolicy = enableArchivePolicy;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isEnableDynamicResource() {
		return enableDynamicResource;
	}

	public void setEnalbeDynamicResource(boolean enableDynamicResource) {
		this.enableDynamicResource = enableDynamicResource;
	}

	/**
	 * The node fields come in through NodeRecord's toString; the version and flag settings are
	 * left out.
	 */
	public String toString() {
		return "FolderRecord[" + super.toString() + ", realPath=" + realPath + ", owner=" + ownerName + "]";
	}
}
