package jet.server.jrc.resource;

import java.util.Date;

import jet.server.api.ReportVersionRecord;

/**
 * One version of a Report resource as clients see it; its real path is the version's file.
 */
public class ReportVersionRecordImpl extends FileVersionRecordImpl implements ReportVersionRecord {
	private static final long serialVersionUID = 1L;

	public ReportVersionRecordImpl(String versionID, String resourcePath, int versionNumber, String versionName,
			Date createdTime, String creator, String reportFile) {
		super(versionID, resourcePath, versionNumber, versionName, createdTime, creator, reportFile);
	}
}
