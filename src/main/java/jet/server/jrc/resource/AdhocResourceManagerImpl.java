/*
 * Manages a per-user upload area under the active realm, keeping file contents on a remote file
 * service and a matching entry in the realm storage index. Each public call builds its path with
 * getFilePath. That method first rejects any ".." segment, then joins realm, user, the upload
 * folder and the optional folder and file name. The relative form goes to the storage index and
 * the realmDir-prefixed form to the file service. Saves write the file before indexing it,
 * listings read only the index, and failures are logged and rethrown.
 */
package jet.server.jrc.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import jet.cs.CSUtil;
import jet.server.ServerEnv;
import jet.server.api.RptServer;
import jet.server.api.http.HttpUtil;
import jet.server.intf.resource.AdhocResourceManager;
import jet.server.jrc.JRRemoteFileService;
import jet.server.log.ServiceLogger;
import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;
import jet.server.storage.StoragePathInfo;

public class AdhocResourceManagerImpl implements AdhocResourceManager
{
   /**
    * Picks the file service by deployment: a remote server reuses HttpUtil's service, otherwise it
    * connects to the local RMI host and port. The separator comes from that service, so every path
    * built later uses the file service's separator rather than the local one. Any failure is
    * logged and rethrown.
    */
   public AdhocResourceManagerImpl( RptServer rptServer) throws Exception
   {
      try
      {
         realmDir = HttpUtil.getRealmDir( );
         activeRealm = rptServer.getAdminService( )
               .getSecurityAdminService( )
               .getActiveRealm( );
         storage = StorageEnv.getStorage( );
         if ( HttpUtil.isRemoteServer( ) )
         {
            remoteFileService = (JRRemoteFileService) HttpUtil.getRemoteFileService( );
         }
         else
         {
            String ip = ServerEnv.getLocalRMIHost( );
            int port = ServerEnv.getRMIPort( );
            remoteFileService = new JRRemoteFileService( ip, port );
         }
         separator = remoteFileService.getRemoteFileSeparator( );
      }
      catch ( StorageException se )
      {
         ServiceLogger.logError( se );
         throw se;
      }
      catch ( RemoteException re )
      {
         ServiceLogger.logError( re );
         throw re;
      }
      catch ( Exception ex )
      {
         ServiceLogger.logError( ex );
         throw ex;
      }
   }

   private String getDirPath( String userId, String folder, boolean relative )
   {
      return getFilePath( userId, folder, null, relative );
   }

   /**
    * Example with activeRealm "R", separator "/", user "u", folder "docs", file "a.txt": the
    * relative result is "R/u/upload/docs/a.txt", and the absolute one is realmDir followed
    * directly by that text with no separator inserted. A folder already starting with the
    * separator or "/" is appended as is, and a null or empty folder or file name is skipped, so
    * getDirPath gives "R/u/upload/docs".
    */
   private String getFilePath( String userId, String folder, String fileName,
         boolean relative )
   {
      checkPathSegments( folder );
      checkPathSegments( fileName );
      String filePath = "";
      if ( !relative )
      {
         filePath += realmDir;
      }
      filePath += ( this.activeRealm + separator + userId + separator + UPLOAD_FOLDER );
      if ( folder != null && folder.length( ) > 0 )
      {
         if ( !folder.startsWith( separator ) && !folder.startsWith( "/" ) )
         {
            filePath += separator;
         }
         filePath += folder;
      }
      if ( fileName != null && fileName.length( ) > 0 )
      {
         if ( !filePath.endsWith( separator ) )
         {
            filePath += separator;
         }
         filePath += fileName;
      }
      return filePath;
   }

   /**
    * Maps the remote separator to "/" before splitting, so "a\..\b" with separator "\" becomes
    * "a/../b" and is rejected. Segments are trimmed first, so " .. " is rejected too. The
    * IllegalArgumentException is caught, logged and rethrown by the public callers.
    */
   private void checkPathSegments( String name )
   {
      if ( name == null || name.length( ) == 0 )
      {
         return;
      }
      String normalized = separator != null ? name.replace( separator, "/" ) : name;
      String[] parts = normalized.split( "/" );
      for ( int i = 0; i < parts.length; i++ )
      {
         if ( parts[i].trim( ).equals( ".." ) )
         {
            throw new IllegalArgumentException( "Invalid path: " + name );
         }
      }
   }

   public String[] listFiles( String userId, String folder ) throws Exception
   {
      try
      {
         // Index paths are "/"-separated, so the name is cut after the last "/" whatever the
         // remote separator is; directories are skipped here and kept only by listFolders.
         ArrayList pathList = storage.list( Storage.StorageRoot.REALM,
               getDirPath( userId, folder, true ) );
         List fileList = new ArrayList();
         for ( int i = 0; i < pathList.size( ); i++ )
         {
            StoragePathInfo spi = (StoragePathInfo) pathList.get( i );
            if ( !spi.isDir( ) )
            {
               String path = spi.getPath( );
               fileList.add( path.substring( path.lastIndexOf( "/" ) + 1 ) );
            }
         }
         return (String[]) fileList.toArray( new String[0] );
      }
      catch ( Exception ex )
      {
         ServiceLogger.logError( ex );
         throw ex;
      }
      catch ( Throwable ex )
      {
         ServiceLogger.logError( ex );
         throw new Exception( ex );
      }
   }

   public String[] listFolders( String userId, String folder )
         throws Exception
   {
      try
      {
         ArrayList pathList = storage.list( Storage.StorageRoot.REALM,
               getDirPath( userId, folder, true ) );
         List dirList = new ArrayList( );
         for ( int i = 0; i < pathList.size( ); i++ )
         {
            StoragePathInfo spi = (StoragePathInfo) pathList.get( i );
            if ( spi.isDir( ) )
            {
               String path = spi.getPath( );
               dirList.add( path.substring( path.lastIndexOf( "/" ) + 1 ) );
            }
         }
         return (String[]) dirList.toArray( new String[0] );
      }
      catch ( Exception ex )
      {
         ServiceLogger.logError( ex );
         throw ex;
      }
      catch ( Throwable ex )
      {
         ServiceLogger.logError( ex );
         throw new Exception( ex );
      }
   }

   public void delete( String userId, String folder, String fileName )
         throws Exception
   {
      try
      {
         deleteFile( getFilePath( userId, folder, fileName, true ) );
      }
      catch ( Exception ex )
      {
         ServiceLogger.logError( ex );
         throw ex;
      }
      catch ( Throwable ex )
      {
         ServiceLogger.logError( ex );
         throw new Exception( ex );
      }
   }

   private void deleteFile( String filePath ) throws Exception
   {
      storage.delete( Storage.StorageRoot.REALM, filePath );
   }

   public InputStream readFile( String userId, String folder, String fileName )
         throws Exception
   {
      try
      {
         // The index lookup runs first and its result is discarded, so it matters only through any
         // exception it throws, which ends the call before the file service is read.
         storage.get( Storage.StorageRoot.REALM, getFilePath( userId, folder, fileName, true ) );
         return remoteFileService.readFile( getFilePath( userId,
               folder,
               fileName,
               false ) );
      }
      catch ( Exception ex )
      {
         ServiceLogger.logError( ex );
         throw ex;
      }
      catch ( Throwable ex )
      {
         ServiceLogger.logError( ex );
         throw new Exception( ex );
      }
   }

   public void saveFile( String userId, String folder, String fileName,
         InputStream uploadFile ) throws Exception
   {
      try
      {
         // Directories are created before writing, and the index entry is added only after the
         // write returns, so a failed write adds no entry.
         this.remoteFileService.mkdirs( getDirPath( userId, folder, false ) );
         remoteFileService.writeFile( uploadFile,
               getFilePath( userId, folder, fileName, false ) );
         this.storage.add( Storage.StorageRoot.REALM,
               getFilePath( userId, folder, fileName, true ),
               null );
      }
      catch ( Exception ex )
      {
         ServiceLogger.logError( ex );
         throw ex;
      }
      catch ( Throwable ex )
      {
         ServiceLogger.logError( ex );
         throw new Exception( ex );
      }
   }

   /**
    * Acts only when userId equals the active realm name; any other caller returns with nothing
    * changed. Each entry listAll finds under the target user's upload directory is deleted by its
    * own path. Storage and IO failures are logged and swallowed, so a partial removal is not
    * reported.
    */
   public void removeUpload( String userId, String toUserId )
   {
      if ( !userId.equals( activeRealm ) )
      {
         return;
      }
      String path = getDirPath( toUserId, null, true );
      try
      {
         ArrayList list = storage.listAll( Storage.StorageRoot.REALM, path );
         for ( int i = 0; i < list.size( ); i++ )
         {
            String p = ( (StoragePathInfo) list.get( i ) ).getPath( );
            storage.delete( p );
         }
      }
      catch ( StorageException e )
      {
         ServiceLogger.logError( e );
      }
      catch ( IOException e )
      {
         ServiceLogger.logError( e );
      }
   }

   public void copyTo( String userId, String folder, String fileName,
         String destination ) throws Exception
   {
      try
      {
         // Example: destination "/h", file "r.cls" and separator "/" give "/h/r.cls"; the copy
         // source is the absolute upload path.
         if ( !destination.endsWith( separator ) )
         {
            destination += separator;
         }
         destination += fileName;
		 remoteFileService.copy( getFilePath( userId, folder, fileName, false ),
				 destination );
		 // The history root is resolved locally through File and converted to the remote separator
		 // so it can be compared as a prefix of the destination.
		 String historyPath = storage.map( Storage.StorageRoot.HISTORY, "" ).getCanonicalPath( );
		 if ( !separator.equals( File.separator ) )
         {
			historyPath = historyPath.replace( File.separator, separator );
         }
		 // register copies that land inside the history storage
		 if( destination.startsWith( historyPath ) )
		 {
			 // Dropping the prefix plus one character also removes the separator after it. With
			 // history path "/hist", the destination "/hist/x/r.cls" gives "x/r.cls", which
			 // becomes a storage name indexed under the history root.
			 String historyName = destination.substring( historyPath.length( ) + 1 );
			 String storageName = StorageEnv.getStorageEnv( StorageEnv.getThreadMember( ) ).relativeStoragePath( Storage.StorageRoot.HISTORY, historyName, 2 );
			 this.storage.add( Storage.StorageRoot.HISTORY, storageName , null );
         }
      }
      catch ( Exception ex )
      {
         ServiceLogger.logError( ex );
         throw ex;
      }
      catch ( Throwable ex )
      {
         ServiceLogger.logError( ex );
         throw new Exception( ex );
      }
   }

   private JRRemoteFileService remoteFileService;
   private Storage storage;
   /**
    * Absolute file-service prefix placed directly before the realm name in non-relative paths.
    */
   private String realmDir;
   private String activeRealm;
   /**
    * Separator reported by the file service; used to build every path and to normalise names
    * before the ".." check.
    */
   private String separator;

   public static final String UPLOAD_FOLDER = "upload";
}
