/*
 * Declares a store of node records addressed by real path: adding one with the same fields a
 * DynamicNodeRecord holds, reading one or all, changing single columns or a few together, and
 * deleting one or all. Most methods return a boolean whose meaning is left to the implementation.
 */
package jet.server.db.resource;

import java.util.Vector;

public interface DynamicNodeTable {
    
    /**
     * Byte values for a node kind, matching the type of addRecord's nodeType parameter.
     */
    public static final byte   FOLDER   = 0;
    public static final byte   REPORT   = 1;
    public static final byte   CATALOG  = 2;
    
   
    public boolean addRecord(String name, String root,String realPath, byte nodeType, boolean enableArchivePolicy, boolean deleted, int aclId, String description, int maxVersionAmount,boolean enableDefaultLinkedCatalog, String defaultLinkedCatalog, boolean usingInherited,boolean enableNLS,byte status); 
    
    /**
     * Declared as Object rather than DynamicNodeRecord, so callers must cast the result.
     */
    public Object getRecord(String aRealPath);
    
    /**
     * Raw Vector, so the element type is not fixed by the signature.
     */
    public Vector getAllRecords();
    
    public int getAclID(String aRealPath);
    
    public int getMaxVersionAmount(String aRealPath);
    
    /*
     * update Acl column.
     */
    boolean updateAcl(String aRealPath, int aAclId);
    
    /*
     * update MaxVersionAmount column.
     */
    boolean updateMaxVersionAmount(String aRealPath, int aMaxVersionAmount);
    
    /*
     * update Description column.
     */
    boolean updateDescription(String aRealPath, String aDescription);
    
    /*
     * update Linked catalog props.
     */
    boolean updateLinkedCatalogProps(String aRealPath, boolean aEnableLinkedCatalog, String aDefaultLinkedCatalog, boolean aUsingInheritedFlag);
        
    /**
     * Covers updateDescription and updateLinkedCatalogProps for one path in a single call.
     */
    boolean updateDescriptionAndLinkedCatProp(String aRealPath, String aDescription, boolean aEnableLinkedCatalog, String aDefaultLinkedCatalog, boolean aUsingInheritedFlag);

    public boolean deleteRecord(String aRealPath);
    
    public boolean isNodeExists(String aRealPath);
    
    public boolean deleteAll();
    
    boolean updateEnableNLS(String aRealPath, boolean aEnableNLS);
    
    boolean updateStatus(String aRealPath,byte aStatus);
}
