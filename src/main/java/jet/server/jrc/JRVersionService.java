package jet.server.jrc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import jet.cs.CSUtil;
import jet.server.intf.jrs.SchedulingService;
import jet.server.intf.jrs.VersionService;
import jet.server.intf.resource.ResourceInfo;
import jet.server.jrc.version.VersionControllerImpl;
import jet.server.jrc.version.VersionFolderManager;
import jet.server.log.ServiceLogger;
import jet.server.schedule.JRResultFiles;
import jet.server.schedule.jrtasks.JRTUtil;
import jet.server.util.ServerUtil;
import jet.util.IntKeyHashtable;

/**
 * VersionService implementation.
 */
public class JRVersionService implements VersionService {
	private VersionControllerImpl versionController = null;
	private JRDataService dataService = null;
	private String adjustVersions = null;
	private String append = "";
	
	/**
	 * Constructs JRVersionService.
	 * @param dataService JRDataService
	 * @param versionFolderPath String
	 */
	public JRVersionService(JRDataService dataService, String versionFolderPath) {
		this.dataService = dataService;
		versionController = new VersionControllerImpl(this.dataService);
		versionController.setVersionFolderManager(versionFolderPath);
	}

	/**
	 * Add a version to the service.
	 * @param resourceInfo ResourceInfo
	 * @param type Version type.
	 * @param resourceHandle Resource id.  
	 * @return Version handle.
	 */
	public int addVersion(ResourceInfo resourceInfo, int type, String resourceHandle) {
		return versionController.addVersion(resourceInfo, type, resourceHandle);
	}
	
	/**
	 * Update an existing version.
	 * @param resourceInfo ResourceInfo
	 * @param scheduleID Schedule id.
	 * @param type Version type.
	 * @param resourceHandle Resource id.
	 */
	public void updateVersion(ResourceInfo resourceInfo, int scheduleID, int type, String resourceHandle) {
		versionController.updateVersion(resourceInfo, scheduleID, type, resourceHandle);
	}
	
	/**
	 * Get all versions of specified resource type.
	 * @param type Resource type.
	 * @param resourceHandle Resource id.
	 * @return IntKeyHashtable
	 */
	public IntKeyHashtable getVersions(int type, int resourceHandle) {
		return versionController.getVersions(type, resourceHandle);
	}
	
		
	/**
	 * Get specified version.
	 * @param type Resource type.
	 * @param resourceHandle Resource id.
	 * @param version VersionHandle
	 * @return ResourceInfo
	 */
	public ResourceInfo getVersion(int type, int resourceHandle, int version) {
		return versionController.getVersion(type, resourceHandle, version);
	}
	
	/**
	 * Get the latest version of specified resource type.
	 * @param type Resource type.
	 * @param resourceHandle Resource id.
	 * @return ResourceInfo
	 */
	public ResourceInfo getLatestVersion(int type, int resourceHandle) {
		return versionController.getLatestVersion(type, resourceHandle);
	}
	
	/**
	 * Remove the specified version.
	 * @param type Resource type.
	 * @param resourceHandle Resource id.
	 * @param version VersionHandle
	 * @return true if remove successfully; false otherwise.
	 */
	public boolean removeVersion(int type, int resourceHandle, int version) {
		return versionController.removeVersion(type, resourceHandle, version);
	}
	
	/**
	 * Remove all versions of specified resource type.
	 * @param type Resource type.
	 * @param resourceHandle Resource id.
	 * @return true if remove successfully; false otherwise.
	 */
	public boolean removeVersions(int type, int resourceHandle) {
		return versionController.removeVersions(type, resourceHandle);
	}

	/**
	 * Adjust version information for the specified <code>resourceHandle</code> and <code>resourceType</code>
	 * according to the file count to save.
	 * 
	 * @param resourceHandle resource ID
	 * @param resourceType the type of a resource
	 * @param fileCount the current file count to save.
	 */
	public void adjustVersion(int resourceHandle, int resourceType, int fileCount) {
		versionController.adjustVersions(resourceHandle, resourceType, fileCount);
	}

	/**
	 * Handle file count changing.
	 * @param newFileCount New file count.
	 */
	public void chgVerFldNum(int newFileCount) {
		versionController.chgVerFldNum(newFileCount);
	}
	
	/** The controller behind the service. */
	public VersionControllerImpl getVersionController() {
		return versionController;
	}

	/**
	 * Get archive path of specified report.
	 * @param reportName Report name.
	 * @return String
	 */
	public String getArchivePath(String reportName) {
		return versionController.getArchivePath(reportName);
	}
	
	/**
	 * Get VersionFolderManager
	 * @return VersionFolderManager
	 */
	public VersionFolderManager getVersionFolderManager() {
		return versionController.getVersionFolderManager();
	}
	
	/**
	 * Publish result to version handler.
	 * @param catalogName String
	 * @param reportName String
	 * @param resultToPublish - If it is a dynamic result this will be the name of the result.
	 *                        If it is a frozen result, this will be the full path of this result.
	 * @param tempResultPath The path which all temp results are in.
	 * @param tempParamPath The path which param file is in.
	 * @param paramsHashTable The parameters.
	 * @param reportDir The report directory used to resolve the archive path.
	 * @return the version data.
	 */
	public Properties publishResultToVersion(String catalogName, String reportName, 
		String resultToPublish, String tempResultPath, String tempParamPath, 
		Properties paramsHashTable, String reportDir) {
		// A relative report name is resolved against the catalog's folder. For catalog
		// "/a/b/x.cat" and report "r.cls" the result is "/a/b/r.cls". A catalog without "/" gives
		// an empty prefix.
		if(reportName != null && !reportName.startsWith("/") && catalogName != null)
			reportName = catalogName.substring(0,catalogName.lastIndexOf("/")+1) + reportName;
	
		Properties versionData = new java.util.Properties();
		
		String reportArchiveFolderPath = getArchivePath(reportDir);
		
			// compose archive file name aka result node name
		String nodeName = "";	
		// The node name is the file name with its directory, its last extension and its last "_"
		// suffix removed. For example, "sales_report_3.pdf" gives "sales_report". Only
		// File.separator is treated as a directory separator.
		String pureFileName;
		if(resultToPublish.indexOf(File.separator) >= 0)
			pureFileName = resultToPublish.substring(resultToPublish.lastIndexOf(File.separator) + 1);
		else
			pureFileName = resultToPublish;
		
		if(pureFileName.indexOf(".") >= 0)
			pureFileName = pureFileName.substring(0, pureFileName.lastIndexOf("."));
		if(pureFileName.indexOf("_") >= 0)
			pureFileName = pureFileName.substring(0, pureFileName.lastIndexOf("_"));
		nodeName = pureFileName;
			
		try {
			// A copy failure is logged and the version data is still built.
			jet.server.jrc.version.VersionFolderManager.copyAllFilesWithFilter(
				tempResultPath, reportArchiveFolderPath, nodeName);
		} catch(IOException ex) {
			ServiceLogger.logError(ex);
		}		
		
		String resultPathName = reportArchiveFolderPath + File.separator + nodeName;
		String paramFileName = null;
		File paramFile = null;
		FileOutputStream fos = null;
		try {
			if(paramsHashTable != null){
				// The parameter file is named after the node and written to tempParamPath. It
				// holds one name=value line per parameter, after expressions are evaluated, in
				// Hashtable enumeration order. getBytes uses the platform default charset.
				paramFileName = nodeName + ".param";
				paramFile = new File(tempParamPath, paramFileName);
				fos = new FileOutputStream(paramFile);	// save param value to a file
				Object typedParamValue = null;
				
				ServerUtil.evalExpressionValues(paramsHashTable);
				Enumeration paramNames = paramsHashTable.keys();
				while(paramNames.hasMoreElements()){
					String paramName = (String)paramNames.nextElement();
					typedParamValue = paramsHashTable.get(paramName);
					String paramRecord = paramName + "=" + typedParamValue + "\n";
					fos.write(paramRecord.getBytes());
				}
				fos.close();
				// This value is replaced below by the path from getFileWithoutHistDir.
				versionData.put("jrs.param_file", paramFileName);
				try{
					// A history update failure is logged and does not change the result.
					JRTUtil.updateHistFile(paramFile.getCanonicalPath());
				}catch(Throwable t){
					ServiceLogger.logError(t,3);
				}
			}
		} catch(IOException ex) {
			// paramFileName is set before the stream opens, so it is still recorded below even if
			// writing failed.
			if(fos != null){
				try{
					fos.close();
				}catch(IOException ee){
					ServiceLogger.logError(ee,6);
				}
			}
			ServiceLogger.logError(ex,6);
		}
		
		// The result format comes from the extension of resultToPublish.
		String format = CSUtil.getExtName(resultToPublish);
		
		JRResultFiles resultFiles = new JRResultFiles(resultPathName, format);
		
		versionData.put("jrs.node_type", String.valueOf(1));
		versionData.put("jrs.node_name", nodeName);
		versionData.put("jrs.node_desc", "result from temp result");
		if(catalogName != null)
			versionData.put("jrs.catalog", catalogName);
		versionData.put("jrs.report", reportName);
		versionData.put("jrs.result_type", String.valueOf(resultFiles.getResultFormats()));
		
		if (paramFileName != null && paramFileName.length()!= 0)
			versionData.put("jrs.param_file", getVersionFolderManager().getFileWithoutHistDir(paramFileName));
		versionData.put("jrs.result", 
			getVersionFolderManager().getArchiveRstByRealPath(resultPathName, reportDir));
		return versionData;
	}

	/**
	 * Sets the SchedulingService instance of the version controller.
	 *
	 * @param schedulingService SchedulingService
	 */
	public void setSchedulingService(SchedulingService schedulingService) {
		this.versionController.setSchedulingService(schedulingService);
	}
	
	/**
	 * Releases the controller. No other method can be called on this instance afterwards.
	 */
	public void clearMem(){
		if(versionController != null){
			versionController.clearMem();
			versionController = null;
		}
		dataService = null;
	}

	public void removeResultsByCatalog(int catalogId)
	{
		this.versionController.removeResultsByCatalog(catalogId);
	}
	public ResourceInfo getVersionByID(int id, int versionHandle)
	{
		return this.versionController.getVersionByID(id, versionHandle);
	}
	
	public int getDynamicResultVersionId(String nodeName, int versionHandle){
		return this.versionController.getDynamicResultVersionId(nodeName, versionHandle);
	}
	public boolean removeVersionByID(int id, int versionHandle)
	{
		return this.versionController.removeVersionByID(id, versionHandle);
	}

	public Vector getResultByReport(int reportID){
		return versionController.getResultByReport(reportID);
	}
	public Vector getResultByCatalog(int catalogID){
		return versionController.getResultByCatalog(catalogID);
	}
	public void expireDynamicResultDelete(){
		versionController.expireDynamicResultDelete();
	}
	public void updateViewedFormats(int versionType, String nodeName, int nodeType, String format, long pageCount){
		versionController.updateViewedFormats(versionType, nodeName, nodeType, format, pageCount);
	}
}
