/*
 * Holds the descriptive fields of one stored version of a resource: number, name, creator,
 * creation time, author details and descriptions. All values arrive through the constructor, and
 * only realPath can be changed afterwards.
 */
package jet.server.jrc.resource;

import java.util.Date;

import jet.server.api.LCVersionRecord;

public class LCVersionRecordImpl implements LCVersionRecord
{

   private static final long serialVersionUID = 174354228846264365L;
   private int versionNumber;
   private String versionName;
   private String resourcePath;
   private Date createdTime;
   private String creator;
   private String versionId;
   private String realPath;
   private String description;
   private String author;
   private String authorEmail;
   private String buildinDescription;

   /**
    * Fields are stored as given, with no checks, so null values and the caller's own Date object
    * are kept as passed.
    */
   public LCVersionRecordImpl(String versionID, String resource, int versionNumber, String versionName,
         Date createdTime, String creator, String realPath, String description, 
         String author, String authorEmail, String buildinDescription)
   {
      this.versionId = versionID;
      this.resourcePath = resource;
      this.versionNumber = versionNumber;
      this.versionName = versionName;
      this.createdTime = createdTime;
      this.creator = creator;
      this.realPath = realPath;
      this.description = description;
      this.author = author;
      this.authorEmail = authorEmail;
      this.buildinDescription = buildinDescription;
   }
   
   public Date getCreatedTime()
   {
      return createdTime;
   }

   /**
    * Returns the same resource path as getResourcePath.
    */
   public String getLc()
   {
      return resourcePath;
   }

   public String getVersionName()
   {
      return versionName;
   }

   public int getVersionNumber()
   {
      return versionNumber;
   }

   public String getCreator()
   {
      return creator;
   }

   public String getResourcePath()
   {
      return resourcePath;
   }

   public String getVersionID()
   {
      return versionId;
   }

   public String getRealPath()
   {
      return realPath;
   }

   /**
    * The only setter; it lets the real path be replaced after construction.
    */
   public void setRealPath(String realPath)
   {
      this.realPath= realPath;
   }

   public String getDescription()
   {
      return description;
   }

   public String getAuthor()
   {
      return author;
   }

   public String getAuthorEmail()
   {
      return authorEmail;
   }

   public String getBuildinDescription()
   {
      return buildinDescription;
   }

}
