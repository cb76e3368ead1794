package jet.server.db.version;

import java.io.Serializable;

/**
 * The file and flags of one result of a result version (a report of a multi-report result, or its
 * rst, rsd or wst document).
 */
public class ResultDetailedInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String result;
	private final long viewedFormats;
	private final long plsResultBits;
	private final long secConstraintBits;
	private final String reportDisplayname;

	public ResultDetailedInfo(String result, long viewedFormats, long plsResultBits, long secConstraintBits,
			String reportDisplayname) {
		this.result = result;
		this.viewedFormats = viewedFormats;
		this.plsResultBits = plsResultBits;
		this.secConstraintBits = secConstraintBits;
		this.reportDisplayname = reportDisplayname;
	}

	/** The result's file name (prefix of its format files). */
	public String getResult() {
		return result;
	}

	public long getViewedFormats() {
		return viewedFormats;
	}

	public long getPlsResultBits() {
		return plsResultBits;
	}

	public long getSecConstraintBits() {
		return secConstraintBits;
	}

	/** May be null. */
	public String getReportDisplayname() {
		return reportDisplayname;
	}
}
