/*
 * Describes one repository node to clients as a plain bean whose setters fill each field. Node
 * type 1 is a folder and type 2 a resource. The is-methods find a resource's kind by matching its
 * name against the extension constants, whatever the name's case. Custom field values stay null
 * until initCustomFieldValue is called.
 */
package jet.server.jrc.resource;

import java.io.Serializable;
import java.util.Hashtable;

import jet.server.api.PathInfo;

/**
 * What a client is told of a node. Folders are node type 1; resources (type 2) are told apart by
 * the extension of their name.
 */
public class PathInfoImpl implements PathInfo, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keep every extension in lower case: hasExt lowers only the name it checks, so an upper-case
	 * constant would never match.
	 */
	public static final String CATALOG_EXT = ".cat";
	public static final String REPORT_EXT = ".cls";
	/** A report that holds its own catalog. */
	public static final String SELF_CONTAIN_REPORT_EXT = ".rpt";
	public static final String LC_EXT = ".lc";
	public static final String DASHBOARD_EXT = ".dsh";
	/**
	 * A name matches as an image when it ends with any one of these.
	 */
	public static final String[] IMAGE_EXTS = { ".gif", ".jpg", ".jpeg", ".png", ".bmp", ".svg" };
	/** The engine's own result files. */
	public static final String[] RESULT_EXTS = { ".rst", ".rsd", ".wst" };

	private int id;
	private String description;
	private String name;
	/**
	 * 1 marks a folder and 2 a resource; the kind checks below answer false for any other value.
	 */
	private byte nodeType;
	private String path;
	private String userID;
	private boolean dynamic;
	private boolean enableLinkedCatalog;
	private String linkedCatalog;
	private boolean useInherited;
	private String parentPath;
	private String realPath;
	private boolean archiveNewVersion;
	private int maxVersionAmount;
	private boolean enableArchivePolicy;
	private boolean shared;
	private boolean enableDynamicResource;
	/**
	 * Null until initCustomFieldValue runs.
	 */
	private Hashtable customFieldValues;

	public PathInfoImpl() {
	}

	/** Whether the name ends with one of the extensions, in any case. */
	public static boolean hasExt(String name, String[] exts) {
		// A null name becomes the empty string, which matches no extension. For example,
		// "Sales.CLS" becomes "sales.cls" and matches ".cls".
		String lower = name == null ? "" : name.toLowerCase();
		// An empty array of extensions matches nothing, so the result is false.
		for (int i = 0; i < exts.length; i++) {
			if (lower.endsWith(exts[i])) {
				return true;
			}
		}
		return false;
	}

	private boolean isResource(String[] exts) {
		// Checks the node type first, so a folder whose name ends in ".cat" is still not counted
		// as a catalog.
		return nodeType == 2 && hasExt(name, exts);
	}

	public boolean isDir() {
		return nodeType == 1;
	}

	public boolean isCatalog() {
		return isResource(new String[] { CATALOG_EXT });
	}

	public boolean isReport() {
		// Includes ".rpt", so a self-contained report also counts as a report.
		return isResource(new String[] { REPORT_EXT, SELF_CONTAIN_REPORT_EXT });
	}

	public boolean isSelfContainReport() {
		// Matches only ".rpt"; a ".cls" report is a report here but not a self-contained one.
		return isResource(new String[] { SELF_CONTAIN_REPORT_EXT });
	}

	public boolean isLC() {
		return isResource(new String[] { LC_EXT });
	}

	public boolean isDashboard() {
		return isResource(new String[] { DASHBOARD_EXT });
	}

	public boolean isImage() {
		return isResource(IMAGE_EXTS);
	}

	public boolean isResult() {
		return isResource(RESULT_EXTS);
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public boolean isShared() {
		return shared;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte getNodeType() {
		return nodeType;
	}

	public void setNodeType(byte nodeType) {
		this.nodeType = nodeType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setIsDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public boolean isEnableLinkedCatalog() {
		return enableLinkedCatalog;
	}

	public void setEnableLinkedCatalog(boolean enableLinkedCatalog) {
		this.enableLinkedCatalog = enableLinkedCatalog;
	}

	public String getLinkedCatalog() {
		return linkedCatalog;
	}

	public void setLinkedCatalog(String linkedCatalog) {
		this.linkedCatalog = linkedCatalog;
	}

	public boolean isUseInherited() {
		return useInherited;
	}

	public void setUseInherited(boolean useInherited) {
		this.useInherited = useInherited;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public boolean isArchiveNewVersion() {
		return archiveNewVersion;
	}

	public void setArchiveNewVersion(boolean archiveNewVersion) {
		this.archiveNewVersion = archiveNewVersion;
	}

	public int getMaxVersionAmount() {
		return maxVersionAmount;
	}

	public void setMaxVersionAmount(int maxVersionAmount) {
		this.maxVersionAmount = maxVersionAmount;
	}

	public boolean isEnableArchivePolicy() {
		return enableArchivePolicy;
	}

	public void setEnableArchivePolicy(boolean enableArchivePolicy) {
		this.enableArchivePolicy = enableArchivePolicy;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isEnableDynamicResource() {
		return enableDynamicResource;
	}

	public void setEnableDynamicResource(boolean enableDynamicResource) {
		this.enableDynamicResource = enableDynamicResource;
	}

	/** Starts the node with no custom field values set. */
	public void initCustomFieldValue() {
		// Replaces any values set earlier with a new empty table.
		customFieldValues = new Hashtable();
	}

	public String toString() {
		// Shows only the path and the node type, which keeps log lines short.
		return "PathInfo[" + path + ", type=" + nodeType + "]";
	}
}
