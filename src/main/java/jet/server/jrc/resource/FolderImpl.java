/*
 * In-memory folder node of the resource tree, keeping its persistent settings in a FolderRecord
 * and its children in a table keyed by name. Keys are stored upper-cased, which makes lookups
 * case-insensitive. The folder whose absolute path is "/USERFOLDERPATH" is the exception: its keys
 * keep their case. addChild, hasChild, getChild, removeChild and replaceChildName all apply that
 * same rule, and the flag is set when setAbsolutePath assigns the path, including the call from
 * setParent. The archive getters layer policy rules over the raw record values.
 */
package jet.server.jrc.resource;

import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.server.api.PathInfo;
import jet.server.db.resource.FolderRecord;
import jet.server.intf.resource.Folder;
import jet.server.intf.resource.Node;
import jet.server.intf.security.User;

public class FolderImpl extends NodeImpl implements Folder
{
   private FolderRecord record;
   private Hashtable children;
   private boolean fakeFolder = false;
   private boolean userFolderRoot = false;

   /**
    * Builds a placeholder on an empty record and marks it fake, which isFakeFolder reports.
    */
   public FolderImpl()
   {
      this(new FolderRecord());
      fakeFolder = true;
   }

   /**
    * Node type 1 is the value NodeImpl.setNodeProperties treats as a folder parent when renaming
    * children.
    */
   public FolderImpl( String absolutePath )
   {
      super(absolutePath);
      this.setNodeType( (byte) 1 );
   }

   public FolderImpl( FolderRecord record)
   {
      super(record);
      this.record = record;
      children = new Hashtable();
   }

   public void remove()
   {
      record = null;
      children.clear();
      super.remove();
   }

   public String getRealPath()
   {
      return record.getRealPath();
   }

   public void setRealPath( String realPath )
   {
      record.setRealPath(realPath);
   }

   public void addChild( Node node )
   {
      if(userFolderRoot) {
         children.put( node.getName(), node );
      } else {
         children.put( node.getName().toUpperCase(), node );
      }
   }

   /**
    * Returns a fresh Vector snapshot of the children, so callers may change it without touching
    * the table; the user argument is not consulted.
    */
   public Vector getChildren( User user )
   {
      Vector childNodes = new Vector();
      for( Enumeration e = children.elements(); e.hasMoreElements(); )
         childNodes.addElement( e.nextElement() );

      return childNodes;
   }

   public synchronized Vector getChildren()
   {
      Vector childNodes = new Vector();
      for( Enumeration e = children.elements(); e.hasMoreElements(); )
         childNodes.addElement(  e.nextElement() );

      return childNodes;
   }

   public boolean removeChild( Node node )
   {
      String key = userFolderRoot ? node.getName() : node.getName().toUpperCase();
      if( children.containsKey( key ) )
      {
         children.remove( key );
         return true;
      } else
      {
         return false;
      }
   }

   public String getOwnerName()
   {
      return record.getOwnerName();
   }

   public void setOwnerName( String ownerName )
   {
      record.setOwnerName( ownerName );
   }

   /**
    * The permission argument is ignored. Access is granted when the owner name matches the user's
    * name or isValidAdminUser accepts the user, which in NodeImpl returns false unless overridden.
    */
   public boolean checkPermission( User user, Permission perm )
   {
      String ownerName = getOwnerName();
      if( ( ownerName != null && ownerName.equals( user.getName() ) ) || isValidAdminUser( user ) )
         return true;
      else
         return false;
   }

   public String toString()
   {
      return "FolderImpl@" + hashCode() + "[" + super.toString() + ", childNum=" + children.size() + ", isRoot=" + isRoot() + "]";
   }

   public boolean hasChild( String name )
   {
      if( !userFolderRoot )
         name = name.toUpperCase();
      return children.containsKey( name );
   }

   public Node getChild( String name )
   {
      if(userFolderRoot) {
         return (Node) children.get( name );
      } else {
         return (Node) children.get( name.toUpperCase() );
      }
   }

   /**
    * Rebuilds the absolute path from the parent's path and this record's name, adding "/" only
    * when missing: parent "/" gives "/name", parent "/a" gives "/a/name".
    */
   public void setParent( Node parent )
   {
      super.setParent( parent );
      String parentPath = parent.getAbsolutePath();
      if( !parentPath.endsWith( "/" ) )
         parentPath += "/";
      setAbsolutePath( parentPath + record.getName() );
   }

   public PathInfo toPathInfo( String userID )
   {
      PathInfoImpl pi = super.getPathInfo(userID);
      pi.setRealPath( getRealPath() );
      pi.setArchiveNewVersion( isArchiveNewVersion() );
      pi.setMaxVersionAmount( getMaxVersionAmount() );
      pi.setEnableArchivePolicy( isEnableArchivePolicy() );
      pi.setShared( isShared());
      pi.setEnableDynamicResource(isEnableDynamicResource());
      return pi;
   }

   /**
    * Keys are compared against "USERFOLDERPATH" and "COMPONENT_LIB" (the literals without the
    * leading slash, upper-cased), so those two folders are left out of the public list.
    */
   public Vector getPublicChildren()
   {
      Vector publicChildren = new Vector();
      String userFolder = ("/USERFOLDERPATH").
         substring(1).toUpperCase();
      String componentFolder = ("/COMPONENT_LIB").
         substring(1).toUpperCase();
      String key;
      for (Enumeration keys = children.keys();
           keys.hasMoreElements(); )
      {
         key = (String)keys.nextElement();
         if (!key.equals(userFolder) && !key.equals(componentFolder))
         {
            publicChildren.addElement(children.get(key));
         }
      }
      return publicChildren;
   }

   /**
    * Missing keys default to 0 or false, and realPath is compared ignoring case. When any of the
    * six values differs, all six are written back together, so one changed key also sets the
    * others to what props holds.
    */
   public boolean setProperties(Hashtable props)
   {
      int amount = CSUtil.parseInt((String)props.get("jrs.maxversion"), 0);
      boolean newVersion = CSUtil.getBoolean((String)props.get("jrs.archive_new_version"), false);
      String realPath = (String) props.get( "jrs.node_real_path" );
      boolean enableArchive = CSUtil.getBoolean( (String) props.get( "jrs.enable_archive_policy" ), false);
      boolean isShared = CSUtil.getBoolean( (String) props.get( "jrs.node_share" ), false);
      boolean enableDynamic = CSUtil.getBoolean((String) props.get("jrs.enable_dynamic_resource"), false);

      boolean changed = false;
      if(amount != record.getMaxVersionAmount() ||
      		newVersion != record.isArchiveNewVersion() ||
         (realPath == null && record.getRealPath() != null) ||
      		(realPath != null && !realPath.equalsIgnoreCase( record.getRealPath())) ||
         enableArchive != record.isEnableArchivePolicy() ||
         isShared != record.isShared() ||
         enableDynamic != record.isEnableDynamicResource() )
      {
         changed = true;
         record.setMaxVersionAmount(amount);
         record.setArchiveNewVersion(newVersion);
         record.setRealPath( realPath );
         record.setEnableArchivePolicy( enableArchive );
         record.setShared( isShared );
         record.setEnalbeDynamicResource( enableDynamic );
      }
      return changed;
   }

   /**
    * With the archive policy disabled this reports true regardless of the record, and
    * getMaxVersionAmount then returns the record's amount. With the policy on and
    * archive-new-version off, the amount reads as 0.
    */
   public boolean isArchiveNewVersion()
   {
      if(isEnableArchivePolicy())
      {
         return record.isArchiveNewVersion();
      }
      return true;
   }

   public boolean isEnableArchivePolicy()
   {
      return record.isEnableArchivePolicy();
   }

   public int getMaxVersionAmount()
   {
      if(isArchiveNewVersion())
      {
         return record.getMaxVersionAmount();
      }
      return 0;
   }

   public void setMaxVersionAmount( int maxVersionAmount )
   {
      record.setMaxVersionAmount( maxVersionAmount );
   }

   public boolean isShared()
   {
      return record.isShared();
   }

   public void setShared( boolean shared )
   {
      record.setShared( shared );
   }

   /**
    * Used when a child is renamed: the child is removed under its old key and stored again under
    * the new one. If no child had the old name, nothing happens.
    */
   public void replaceChildName( String oldName, String newName )
   {
      Object child = children.remove( userFolderRoot ? oldName : oldName.toUpperCase() );
      if( child != null )
      {
         children.put( userFolderRoot ? newName : newName.toUpperCase(), child );
      }
   }

   public boolean isEnableDynamicResource()
   {
      return  record.isEnableDynamicResource();
   }

   public void setEnableDynamicResource(boolean enableDynamicResource)
   {
      record.setEnalbeDynamicResource(enableDynamicResource);

   }

	public boolean isFakeFolder( )
   {
		return this.fakeFolder;
   }

	/**
	 * The flag is set only when the path equals "/USERFOLDERPATH" exactly and is never cleared
	 * here; keys already stored keep their earlier form.
	 */
	public void setAbsolutePath( String path )
	{
		super.setAbsolutePath( path );
		// children of the user folder root are keyed case-sensitively
		if ( getAbsolutePath( ).equals( "/USERFOLDERPATH" ))
		{
			userFolderRoot = true;
		}
	}

}
