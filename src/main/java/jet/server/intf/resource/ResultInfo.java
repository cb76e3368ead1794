package jet.server.intf.resource;

import java.util.Date;
import java.util.Hashtable;

/**
 * A published result of a report.
 */
public interface ResultInfo extends ResourceInfo {
	/** Node id of the catalog, -1 for none. */
	int getCatalogResourceId();

	int getReportResourceId();

	String getResultFile();

	String getParamFile();

	String getTaskId();

	/** Bits of the JRResultFiles formats; 0 when unknown. */
	long getResultFormats();

	boolean getExpire();

	Date getExpireationTime();

	int getExpireationMethod();

	int getLaunchType();

	/** -1 when the result is not an analysis result. */
	int getReportAmount();

	/** Result name to ResultDetailedInfo; may be null. */
	Hashtable getSheetsResultDetails();
}
