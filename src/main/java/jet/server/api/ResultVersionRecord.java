/*
 * Declares what clients read of a published report result: its source and result files, submitter,
 * task and expiry.
 */
package jet.server.api;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A published result of a report.
 */
public interface ResultVersionRecord extends VersionRecord {
	String getCatalogFile();

	String getReportFile();

	String getParamFile();

	String getResultFile();

	/**
	 * The result's files, one for each output format.
	 */
	ResultFiles getAllResultFiles();

	Hashtable getAllReportResultFiles();

	String getSubmitter();

	String getTaskID();

	Date getExpirationTime();

	int getExpirationMethod();

	int getLaunchType();

	Properties toProperties(Properties props);

	boolean hasOnlyRSDorWST();
}
