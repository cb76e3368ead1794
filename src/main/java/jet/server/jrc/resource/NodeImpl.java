/*
 * Base class for nodes in the resource tree, wrapping a NodeRecord that holds the persistent
 * fields. Path, ACL, parent, owner name and root flag live only in memory. A node is root when its
 * non-dynamic record has parent ID -1. Permission checks climb the parent chain until an admin
 * check, the creator or an ACL decides. setNodeProperties and setDefaultLinkedCatalogProps apply
 * property tables and report whether anything changed. remove drops the record and links, and
 * hashCode copes with that.
 */
package jet.server.jrc.resource;

import java.security.acl.Acl;
import java.security.acl.Permission;
import java.util.Hashtable;

import jet.cs.CSUtil;
import jet.server.api.PathInfo;
import jet.server.db.resource.NodeRecord;
import jet.server.intf.resource.Node;
import jet.server.intf.security.User;

public abstract class NodeImpl implements Node, Cloneable
{
   private NodeRecord record;
   private String absolutePath = "";
   private Acl acl = null;
   private Node parent = null;
   private boolean root = false;
   private String ownerName = null;
   private Node relatedNode = null;

   public NodeImpl()
   {
   }

   public NodeImpl( String absolutePath )
   {
      this.absolutePath = absolutePath;
      record = new NodeRecord();
      record.setAclID( -1);
   }

   public String getDescription()
   {
      return record.getDescription();
   }


   /**
    * A dynamic record is never treated as root. A root's name is cleared to "" because its
    * absolute path alone identifies it.
    */
   public NodeImpl( NodeRecord record )
   {
      this.record = record;
      if( !record.isDynamic() )
      {
         root = ( record.getParentID() == -1 );
      }
      if(root)
         if( record.getName().length() != 0 )
         //root name is absolute path
            record.setName( "" );
   }

   public boolean setAcl( Acl acl, User user )
   {
      this.acl = acl;
      return true;
   }

   public Acl getAcl()
   {
      return acl;
   }

   public boolean removeAcl( User user )
   {
      acl = null;
      return true;
   }

   public String getName()
   {
      return record.getName();
   }

   public void rename( String newName )
   {
      record.setName( newName );
   }

   public String getAbsolutePath()
   {
      return absolutePath;
   }


   public Node getParent()
   {
      return parent;
   }

   /**
    * A node without an owner name takes the new parent's, so ownership is inherited as nodes are
    * attached.
    */
   public void setParent( Node parent )
   {
      this.parent = parent;
      if( getOwnerName() == null )
         ownerName = parent.getOwnerName();
   }

   public void remove()
   {
      record = null;
      acl = null;
      parent = null;
      relatedNode = null;
   }

   public String getCreatorName()
   {
      return record.getCreatorName();
   }

   public long getCreateTime()
   {
      return record.getCreateTime().getTime();
   }

   /**
    * Admin users and the record's creator pass at once. Otherwise this node's ACL decides, and
    * without one the question goes to the parent; a FolderImpl ancestor decides by owner name
    * alone.
    */
   public boolean checkPermission( User user, Permission perm )
   {
      if( isValidAdminUser( user ) || record.getCreatorName().equals( user.getName() ) )
         return true;

      if( acl != null )
         return acl.checkPermission( user, perm );
      else
         return parent.checkPermission( user, perm );
   }

   /**
    * Always false here; subclasses that know admin users can override it.
    */
   protected boolean isValidAdminUser( User user )
   {
      return false;
   }

   /**
    * Nodes are equal when their record IDs match, whatever their paths or parents.
    */
   public boolean equals( Object obj )
   {
      if( !( obj instanceof NodeImpl ) )
         return false;
      NodeImpl nodeImpl = (NodeImpl) obj;
      return getID() == nodeImpl.getID();
   }

   /**
    * Returns 0 once remove has cleared the record, avoiding a record lookup; otherwise it uses the
    * ID, matching equals.
    */
   public int hashCode()
   {
      // a removed node has no record left
      return record == null ? 0 : getID();
   }

   public int getID()
   {
      return record.getID();
   }

   public boolean isRoot()
   {
      return root;
   }

   /**
    * A root reports its own ID as parent ID instead of the stored -1.
    */
   public int getParentID()
   {
      if( isRoot() )
         return getID();
      return record.getParentID();
   }

   public byte getNodeType()
   {
      return record.getNodeType();
   }

   protected void setNodeType( byte nodeType )
   {
      record.setNodeType( nodeType );
   }


   /**
    * The parent path is filled only for non-root nodes, since a root has no parent to read.
    */
   public PathInfoImpl getPathInfo(String userID)
   {
      PathInfoImpl pi = new PathInfoImpl();
      pi.setID( record.getID() );
      pi.setDescription( record.getDescription() );
      pi.setName( record.getName() );
      pi.setNodeType( record.getNodeType() );
      pi.setPath( getAbsolutePath() );
      pi.setUserID( userID );
      pi.setIsDynamic( isDynamic() );
      pi.setEnableLinkedCatalog( isEnableLinkedCatalog() );
      pi.setLinkedCatalog( getLinkedCatalog() );
      pi.setUseInherited( isUseInherited() );
      if( !isRoot() )
         pi.setParentPath( parent.getAbsolutePath() );
      pi.initCustomFieldValue();
      return pi;
   }

   public String toString()
   {
      return ( "record=" + record + ", absolutePath=" + absolutePath + ", acl=" + acl );
   }

   public void setAbsolutePath( String absolutePath )
   {
      this.absolutePath = absolutePath;
   }

   public void setDescription( String description )
   {
      record.setDescription( description );
   }




   public PathInfo toPathInfo( String userID )
   {
      return null;
   }

   public int getAclID()
   {
      return record.getAclID();
   }

   public void setAclID( int aclID )
   {
      record.setAclID( aclID );
   }

   public String getOwnerName()
   {
      return ownerName;
   }

   public void setOwnerName( String ownerName )
   {
      this.ownerName = ownerName;
   }

   /**
    * Both names are checked for null first, so a node with neither owner nor creator name returns
    * false.
    */
   public boolean isOwnerOrCreator( String operator )
   {
      return ( getOwnerName() != null && getOwnerName().equals( operator ) ) ||
            ( ( record.getCreatorName() != null && record.getCreatorName().equals( operator ) ) );
   }

   /**
    * Renaming is skipped for aliases and blank names, and the trimmed new name counts as a change
    * only if it differs ignoring case. When the parent is a folder (type 1), its child table is
    * re-keyed before the record name changes, because replaceChildName finds the child under the
    * old name. The description is also compared ignoring case, and a null desc leaves it
    * unchanged.
    */
   public boolean setNodeProperties( Hashtable props )
   {
      String newName = (String) props.get("jrs.node_name");
      String desc = (String) props.get("jrs.node_desc");
      boolean isAlias = CSUtil.getBoolean((String)props.get("jrs.is_alias"), false);


      boolean changed = false;
      if( ( !isAlias && newName != null ) && ( newName.trim().length() > 0 ) )
      {
         newName = newName.trim();
         if( !newName.equalsIgnoreCase( record.getName() ) )
         {
            changed = true;
            if( parent.getNodeType() == 1 )
            {
               FolderImpl parentFolder = (FolderImpl) parent;
               parentFolder.replaceChildName( record.getName(), newName );
            }
            record.setName( newName );
         }
      }

      if( desc != null )
      {
         if( ( record.getDescription() == null ) ||
               !desc.equalsIgnoreCase( record.getDescription() ) )
         {
            changed = true;
            record.setDescription( desc );
         }
      }

      return changed;
   }


   /**
    * As in FolderImpl.setProperties, any single difference writes all three linked-catalog values,
    * with missing keys read as false or null.
    */
   public boolean setDefaultLinkedCatalogProps(Hashtable props)
   {
   	
      boolean changed = false;
      boolean enableLinkedCatalog = CSUtil.getBoolean((String)props.get("jrs.enable.linked.catalog") , false);
      String linkedCatalog = (String)props.get("jrs.linked.catalog");
      boolean isUseInherited = CSUtil.getBoolean((String)props.get("jrs.is.use.inherited"),false);
      
      if(enableLinkedCatalog != record.isEnableLinkedCatalog() ||
            (linkedCatalog == null && record.getLinkedCatalog()!= null)      		
            || (linkedCatalog!= null && !linkedCatalog.equalsIgnoreCase(record.getLinkedCatalog()))
            || isUseInherited != record.isUseInherited() )
      {
         changed = true;
         record.setEnableLinkedCatalog(enableLinkedCatalog);
         record.setLinkedCatalog(linkedCatalog);
         record.setUseInherited(isUseInherited);
         
      }
      return changed;
   }

   public boolean isDynamic()
   {
      return record.isDynamic();
   }

   /**
    * The record is cloned along with the node, so editing the copy's record leaves the original's
    * alone. ACL, parent, owner and related-node references stay shared between the two.
    */
   public Object clone()
   {
      Node newObj = null;
      try
      {
         newObj = (Node) super.clone();
         ((NodeImpl)newObj).record = (NodeRecord) this.record.clone();

      }
      catch ( CloneNotSupportedException ex )
      {
         ex.printStackTrace();
      }

      return newObj;
   }

   public boolean isEnableLinkedCatalog()
   {
      return record.isEnableLinkedCatalog();
   
   }
   
   public void setEnableLinkedCatalog(boolean enableLinkedCatalog) 
   {
      record.setEnableLinkedCatalog(enableLinkedCatalog);
   }
   
   public String getLinkedCatalog()
   {
      return record.getLinkedCatalog();
   
   }
   
   
   public void setLinkedCatalog(String linkedCatalog) 
   {
      record.setLinkedCatalog(linkedCatalog);
   }
   
   
   public boolean isUseInherited() 
   {
      return record.isUseInherited();
   }
   
   public void setUseInherited(boolean isUseInherited) 
   {
      record.setUseInherited(isUseInherited);
   }
}
