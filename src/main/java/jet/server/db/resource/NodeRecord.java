/*
 * A mutable bean for one node row. Its defaults are parentID -1 (a root), aclID -1 (no ACL of its
 * own), an empty name, and createTime set when the object is built. clone() uses Object.clone, so
 * a copy keeps its runtime class (a FolderRecord clones as a FolderRecord) and shares the same
 * Date object with the original.
 */
package jet.server.db.resource;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the node table: a node of a realm's resource tree. A root has parent id -1; an ACL id
 * of -1 means the node has no ACL of its own.
 */
public class NodeRecord implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * A new record counts as a root until a parent id is set.
	 */
	private int parentID = -1;
	private String name = "";
	private String description;
	/**
	 * A new record has no ACL of its own until an id is set.
	 */
	private int aclID = -1;
	private boolean dynamic;
	private String creatorName;
	/**
	 * A record built without setCreateTime carries the time at which it was constructed.
	 */
	private Date createTime = new Date();
	private byte nodeType;
	private boolean enableLinkedCatalog;
	private String linkedCatalog;
	private boolean useInherited;

	public NodeRecord() {
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAclID() {
		return aclID;
	}

	public void setAclID(int aclID) {
		this.aclID = aclID;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public byte getNodeType() {
		return nodeType;
	}

	public void setNodeType(byte nodeType) {
		this.nodeType = nodeType;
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

	/**
	 * The copy is shallow: createTime is the same Date object in both records, so mutating it
	 * changes both; implementing Cloneable keeps super.clone from throwing.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return "NodeRecord[id=" + id + ", parentID=" + parentID + ", name=" + name + ", nodeType=" + nodeType
				+ ", aclID=" + aclID + "]";
	}
}
