package jet.server.jrc.resource;

import java.util.Date;

import jet.server.api.ReportVersionRecord;

/**
 * One version of a Report resource as clients see it; its real path is the version's file.
 */
public class ReportVersionRecordImpl implements ReportVersionRecord {
	private static final long serialVersionUID = 1L;

	private final String versionID;
	private final String resourcePath;
	private final int versionNumber;
	private final String versionName;
	private final Date createdTime;
	private final String creator;
	private final String reportFile;

	public ReportVersionRecordImpl(String versionID, String resourcePath, int versionNumber, String versionName,
			Date createdTime, String creator, String reportFile) {
		this.versionID = versionID;
		this.resourcePath = resourcePath;
		this.versionNumber = versionNumber;
		this.versionName = versionName;
		this.createdTime = createdTime;
		this.creator = creator;
		this.reportFile = reportFile;
	}

	public String getVersionID() {
		return versionID;
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public String getVersionName() {
		return versionName;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public String getCreator() {
		return creator;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public String getRealPath() {
		return reportFile;
	}

	public String toString() {
		return "ReportVersionRecordImpl[" + resourcePath + " v" + versionNumber + " " + reportFile + "]";
	}
}
