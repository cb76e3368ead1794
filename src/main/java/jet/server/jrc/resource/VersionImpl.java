/*
 * Represents one version of a resource as a node in the resource tree, backed by a
 * VersionNodeRecord that stores its number, name, id and author data. The entity field holds the
 * versioned resource's info and must be set through setEntity before toVersionRecord is called.
 * toVersionRecord converts the node into a catalog, report, result or LC version record, choosing
 * by the entity's resource type. For result versions it also checks the user's read permission.
 * setParent makes the version take its parent's absolute path.
 */
package jet.server.jrc.resource;

import java.util.Date;
import java.util.Hashtable;

import jet.server.ServerEnv;
import jet.server.api.PathInfo;
import jet.server.api.VersionRecord;
import jet.server.api.exception.NoSuchUserException;
import jet.server.db.resource.VersionNodeRecord;
import jet.server.intf.resource.Node;
import jet.server.intf.resource.ResourceInfo;
import jet.server.intf.resource.ResourceTreeManager;
import jet.server.intf.resource.ResultInfo;
import jet.server.intf.resource.Version;
import jet.server.jrc.security.JSPermissionImpl;

public class VersionImpl extends NodeImpl implements Version {

    /**
     * Backs all version getters; it is null after remove(), so those getters then throw
     * NullPointerException.
     */
    private VersionNodeRecord versionNodeRecord;
    
    /**
     * Must be set before toVersionRecord, whose switch dereferences it without a null check.
     */
    private ResourceInfo entity = null;
    
    /**
     * Builds a new empty record carrying only the version number; only this constructor sets the
     * node type.
     */
    public VersionImpl(String name, int versionNumber){
        super(name);
        versionNodeRecord = new VersionNodeRecord();
        versionNodeRecord.setVersionNumber(versionNumber);
        this.setNodeType((byte) 3);
    }
    
    public VersionImpl(VersionNodeRecord versionNodeRecord){
        super(versionNodeRecord);
        this.versionNodeRecord = versionNodeRecord;
    }
    
    public int getVersionNumber() {
        return versionNodeRecord.getVersionNumber();
    }
    
    public void setVersionNumber(int versionNumber){
        versionNodeRecord.setVersionNumber(versionNumber);
    }

    public ResourceInfo getEntity() {
        return entity;
    }

    public void setEntity(ResourceInfo entity) {
        this.entity = entity;
    }

    public String getVersionName() {
        return this.versionNodeRecord.getName();
    }

    public void setVersionName(String versionName) {
        this.versionNodeRecord.setName(versionName);
    }
    
    public void remove() {
        // Drops the record before NodeImpl's own removal runs.
        this.versionNodeRecord = null;
        super.remove();
    }
    
    public int getResourceID(){
        return this.versionNodeRecord.getResourceID();
    }
    
    public void setParent(Node parent){
        // Copies the parent's absolute path instead of extending it with this node's name, so
        // parent must not be null.
        super.setParent( parent );
        this.setAbsolutePath(parent.getAbsolutePath());
    }

    
    public PathInfo toPathInfo(String userID){
        return super.getPathInfo(userID);
    }
    
    public String toString(){
        return "VersionImpl["+super.toString()+"]";
    }

    /**
     * A missing user leaves read access granted unless ServerEnv requires security. The permission
     * result affects only result versions (type 3), and any other resource type returns null.
     */
    public VersionRecord toVersionRecord(ResourceTreeManager manager, String userName) {
        VersionRecord versionRecord = null;
        boolean canUserRead = true;
        try {
            canUserRead = manager.checkPermission(this, manager.getSecurityService().getUser(userName), JSPermissionImpl.READ);
        } catch (NoSuchUserException e) {
            if (ServerEnv.needSecurity()){
                canUserRead = false;
            }
        }
        
        switch(this.entity.getResourceType()){
            case 1:
               String versionPath;
               // A non-dynamic version reports its parent's path, while a dynamic version reports
               // its own; the same rule repeats for each type.
               if(!this.versionNodeRecord.isDynamic()){
                   versionPath = this.getParent().getAbsolutePath();
               }
               else{
                   versionPath = this.getAbsolutePath();
               }
               versionRecord = new CatalogVersionRecordImpl(String.valueOf(this.versionNodeRecord.getID()), versionPath, this.versionNodeRecord.getVersionNumber(), versionNodeRecord.getName(), versionNodeRecord.getCreateTime(), versionNodeRecord.getCreatorName(), ((CatalogInfoImpl)this.entity).getCatalog());
               break;
            case 2:
               if(!this.versionNodeRecord.isDynamic()){
                   versionPath = this.getParent().getAbsolutePath();
               }
               else{
                   versionPath = this.getAbsolutePath();
               }
               versionRecord = new ReportVersionRecordImpl(String.valueOf(this.versionNodeRecord.getID()), versionPath, this.versionNodeRecord.getVersionNumber(), versionNodeRecord.getName(), versionNodeRecord.getCreateTime(), versionNodeRecord.getCreatorName(), ((ReportInfoImpl)this.entity).getReportFile());
               break;
            case 3:
               ResultInfo infoEntity = (ResultInfo)this.entity; 
               // Without read permission every result field keeps its default: empty strings, zero
               // formats, a null expiration (turned into 100 years ahead by
               // ResultVersionRecordImpl), -1 security bits and no detail table.
               if (!canUserRead){
                   infoEntity = null;
               }
               String catalogPath = "";
               String reportPath = "";
               String result = "";
               String versionID = "";
               String paramFile = "";
               long resultFormats = 0;
               Date expireDate = null;
               int expireMethod = 0;
               int launchType = 0;     
               
               
               if (infoEntity != null){
                   
                    int catalogID = infoEntity.getCatalogResourceId();
                    // A catalog id of -1 leaves catalogPath empty, while an id with no matching
                    // node gives placeholder text; a missing report node gets the same treatment.
                    if(catalogID !=  -1){
                        Node catalogNode = manager.getNodeByID(catalogID);
                        if(catalogNode == null)
                        {
                            catalogPath = "unknown catalog";
                        }
                        else{
                            catalogPath = catalogNode.getAbsolutePath(); 
                        }
                    }
                         
                    Node reportNode = manager.getNodeByID(infoEntity.getReportResourceId());
                    
                    if(reportNode != null){
                        reportPath = reportNode.getAbsolutePath();
                    }
                    else
                    {
                        reportPath = "unknown report";
                    }
                    result = infoEntity.getResultFile();
                    paramFile = infoEntity.getParamFile();
                    versionID = infoEntity.getTaskId();
                    resultFormats = infoEntity.getResultFormats();
                    // When the entity does not expire, null is passed so ResultVersionRecordImpl
                    // applies its 100-year default.
                    expireDate = infoEntity.getExpire()? infoEntity.getExpireationTime(): null;
                    expireMethod = infoEntity.getExpireationMethod();
                    launchType = infoEntity.getLaunchType();
               }

               if(!this.versionNodeRecord.isDynamic()){
                   versionPath = this.getParent().getAbsolutePath();
               }
               else{
                   versionPath = this.getAbsolutePath();
               }
               
               // The node id becomes the versionId and the entity's task id becomes the taskId,
               // while versionPath is passed as the resource location.
               versionRecord = new ResultVersionRecordImpl(String.valueOf(this.versionNodeRecord.getID()), this.versionNodeRecord.getName(), this.versionNodeRecord.getVersionNumber(), catalogPath, reportPath, paramFile, result, versionID, this.versionNodeRecord.getCreatorName(), resultFormats, this.versionNodeRecord.getCreateTime(), expireDate, launchType, versionPath, expireMethod, infoEntity == null ? -1 : infoEntity.getReportAmount(), infoEntity == null ? null : infoEntity.getSheetsResultDetails());
               break;
               
               
            case 4:
                if(!this.versionNodeRecord.isDynamic()){
                    versionPath = this.getParent().getAbsolutePath();
                }
                else{
                    versionPath = this.getAbsolutePath();
                }
                versionRecord = new LCVersionRecordImpl(String.valueOf(this.versionNodeRecord.getID()), versionPath, this.versionNodeRecord.getVersionNumber(), versionNodeRecord.getName(), versionNodeRecord.getCreateTime(), versionNodeRecord.getCreatorName(), ((LCInfoImpl)this.entity).getLc(), versionNodeRecord.getDescription(), versionNodeRecord.getAuthor(), versionNodeRecord.getAuthorEmail(), versionNodeRecord.getBuildinDescription());
                break;
            default:
        }
        return versionRecord;
    }

    /**
     * Ignores props and reports that nothing was set.
     */
    public boolean setProperties(Hashtable props) {
        return false;
    }

    public String getAuthor() {
        return this.versionNodeRecord.getAuthor();
    }

    public String getAuthorEmail() {
        return this.versionNodeRecord.getAuthorEmail();
    }

}//end of class VersionImpl
