/*
 * Declares how a realm's versions are added, updated, read and removed, mostly addressed by a
 * version type and a resource handle, with by-id variants beside them. Publishing results, finding
 * dynamic result ids, deleting expired dynamic results and recording viewed formats sit alongside,
 * and the service exposes its VersionFolderManager.
 */
package jet.server.intf.jrs;

import java.util.Properties;
import java.util.Vector;

import jet.server.intf.resource.ResourceInfo;
import jet.server.jrc.version.VersionFolderManager;
import jet.util.IntKeyHashtable;

/**
 * The versions of a realm's resources: what each version holds, kept in the realm's database, and
 * their files in the version folders.
 */
public interface VersionService {
	/**
	 * Takes the resource handle as a String, unlike the reading and removing methods, which take
	 * it as an int.
	 */
	int addVersion(ResourceInfo resourceInfo, int type, String resourceHandle);

	void updateVersion(ResourceInfo resourceInfo, int scheduleID, int type, String resourceHandle);

	IntKeyHashtable getVersions(int type, int resourceHandle);

	ResourceInfo getVersion(int type, int resourceHandle, int version);

	ResourceInfo getLatestVersion(int type, int resourceHandle);

	boolean removeVersion(int type, int resourceHandle, int version);

	boolean removeVersions(int type, int resourceHandle);

	void adjustVersion(int resourceHandle, int resourceType, int fileCount);

	void chgVerFldNum(int newFileCount);

	String getArchivePath(String reportName);

	VersionFolderManager getVersionFolderManager();

	Properties publishResultToVersion(String catalogName, String reportName, String resultToPublish,
			String tempResultPath, String tempParamPath, Properties paramsHashTable, String REPORT_DIR);

	/**
	 * Gives the service the SchedulingService whose resultVersionRemoved takes the report's handle
	 * and the removed result version's handle.
	 */
	void setSchedulingService(SchedulingService schedulingService);

	void clearMem();

	void removeResultsByCatalog(int catalogId);

	ResourceInfo getVersionByID(int id, int versionHandle);

	int getDynamicResultVersionId(String nodeName, int versionHandle);

	boolean removeVersionByID(int id, int versionHandle);

	Vector getResultByReport(int reportID);

	Vector getResultByCatalog(int catalogID);

	void expireDynamicResultDelete();

	void updateViewedFormats(int versionType, String nodeName, int nodeType, String format, long pageCount);
}
