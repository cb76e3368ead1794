package jet.server.jrc.resource;

import java.io.Serializable;

import jet.server.intf.resource.ResourceInfo;

/**
 * What a version of a Report resource holds: its file in the version folder.
 */
public class ReportInfoImpl implements ResourceInfo, Serializable {
	private static final long serialVersionUID = 1L;

	private final String reportFile;

	public ReportInfoImpl(String reportFile) {
		this.reportFile = reportFile;
	}

	/** The version's file on the admin server. */
	public String getReportFile() {
		return reportFile;
	}

	public int getResourceType() {
		return 2;
	}

	public String toString() {
		return "ReportInfoImpl[" + reportFile + "]";
	}
}
