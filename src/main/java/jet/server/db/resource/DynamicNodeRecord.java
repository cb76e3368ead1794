/*
 * Holds one node's stored properties as a mutable record: a name, root and real path, a node type
 * byte, ACL id, description, version limit, linked-catalog settings, NLS flag and status byte. It
 * is filled either by the full constructor or by the setters after the empty constructor. Root and
 * real path have no setters, so only the full constructor can set them.
 */
package jet.server.db.resource;

public class DynamicNodeRecord {

    private String name;
    private String root;
    private String realPath;
    
    /**
     * A byte node kind, the same type as the FOLDER, REPORT and CATALOG constants (0, 1, 2) that
     * DynamicNodeTable declares.
     */
    private byte nodeType;
    private boolean enableArchivePolicy;
    private boolean deleted;

    private int aclId;
    private String description;
    private int maxVersionAmount;
    private boolean enableDefaultLinkedCatalog;
    private String defaultLinkedCatalog;
    private boolean usingInherited;
    
    private boolean enableNLS;
    
    private byte status;
   
    /**
     * The parameter order matches DynamicNodeTable.addRecord exactly, so an implementation can
     * pass its arguments straight through.
     */
    public DynamicNodeRecord( String name, String root,String realPath,byte nodeType,boolean enableArchivePolicy, boolean deleted,int aclId, String description, int maxVersionAmount,
    		boolean enableDefaultLinkedCatalog, String defaultLinkedCatalog, boolean usingInherited, boolean enableNLS,byte status) {
        this.name = name;
        this.root = root;
        this.realPath = realPath;
        this.nodeType = nodeType;
        this.enableArchivePolicy = enableArchivePolicy;
        this.aclId = aclId;
        this.description = description;
        this.maxVersionAmount = maxVersionAmount;
        this.enableDefaultLinkedCatalog = enableDefaultLinkedCatalog;
        this.defaultLinkedCatalog = defaultLinkedCatalog;
        this.usingInherited = usingInherited;
        this.enableNLS = enableNLS;
        this.status = status;
    }
    

    /**
     * Leaves every field at its Java default (null strings, zero numbers, false flags); root and
     * real path then stay null for the life of the object.
     */
    public DynamicNodeRecord() {
    }

    // Accessors
    //-------------------------------------------------------------------------
    
    public String getName() {
        return name;
    }
    
    public String getRoot(){
    	return root;
    }
    public String getrealPath(){
    	return realPath;
    }
    public byte getNodeType() {
        return nodeType;
    }

    public void setNodeType(byte nodeType) {
        this.nodeType=nodeType;
    }

    public boolean isEnableArchivePolicy() {
        return enableArchivePolicy;
    }

    public int getAclID() {
        return aclId;
    }

    public void  setName(String newName){
        name = newName;
    }

    public void setDescription(String newDescription){
        description = newDescription;
    }

    public int getMaxVersionAmount(){
        return maxVersionAmount;
    }

    public void setMaxVersionAmount(int aMaxVersionAmount){
        maxVersionAmount = aMaxVersionAmount;
    }
    
    public String getDescription(){
        return description;
    }

    /**
     * Wraps represent() so a subclass can override represent to show more fields while keeping the
     * prefix; e.g. name "a", null description, type 1 and ACL 5 give NodeRecord[name=a,
     * description=null, nodeType=1, aclID=5].
     */
    public String toString() {
        return "NodeRecord[" + represent() + "]";
    }

    /**
     * Shows only these four fields; paths, flags, version limit and status are left out of the
     * text.
     */
    protected String represent() {
        return "name=" + this.name + ", description=" + this.description + ", nodeType=" + this.nodeType + ", aclID=" + this.aclId;
    }


    public void setAclID(int aNewAclID){
        aclId = aNewAclID;
    }
    
    /**
     * Sets the three linked-catalog fields together, in the same grouping and order as
     * DynamicNodeTable.updateLinkedCatalogProps.
     */
    public void setLinkedCatalogProps( boolean aEnableDefaultLinkedCatalog, String aDefaultLinkedCatalog, boolean aUsingInherited ){
  
        enableDefaultLinkedCatalog = aEnableDefaultLinkedCatalog;
        defaultLinkedCatalog = aDefaultLinkedCatalog;
        usingInherited = aUsingInherited;
    }   

    public String getDefaultLinkedCatalog(){
    	return defaultLinkedCatalog;
    }

    public boolean getEnableDefaultLinkedCatalog(){
        
        return enableDefaultLinkedCatalog;
    }

    public boolean getUsingInherited(){
        
        return usingInherited;
    }
    
	public boolean isEnableNLS() {
		return enableNLS;
	}
	
	public void setIsEnableNLS(boolean enableNLS) {
		this.enableNLS = enableNLS;
	}

	public void setStatus( byte aStatus ){
        status = aStatus;
    }

    public byte getStatus(){
        return status;
    }
}
