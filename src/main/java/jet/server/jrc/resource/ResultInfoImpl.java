/*
 * Keeps the settings of one result version in plain fields, each with a getter and a setter that
 * store values unchecked. getResourceType always answers 3, and isExpired reads the expire flag
 * together with the expiry time.
 */
package jet.server.jrc.resource;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import jet.server.intf.resource.ResultInfo;

/**
 * What a result version holds: the prefix of its result files (relative to the history folder),
 * the formats they are in, the catalog and report it came from, and its expiry.
 */
public class ResultInfoImpl implements ResultInfo, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both resource ids start at -1 and stay so until their setters are called.
	 */
	private int catalogResourceId = -1;
	private int reportResourceId = -1;
	private String resultFile;
	private String paramFile;
	private String taskId;
	private long resultFormats;
	/**
	 * Starts at 0, with no bits set.
	 */
	private long viewedFormats;
	private boolean expire;
	private Date expireationTime;
	private int expireationMethod;
	private int launchType;
	/**
	 * Starts at -1 until setReportAmount is called.
	 */
	private int reportAmount = -1;
	private Hashtable sheetsResultDetails;

	public int getResourceType() {
		return 3;
	}

	public int getCatalogResourceId() {
		return catalogResourceId;
	}

	public void setCatalogResourceId(int id) {
		catalogResourceId = id;
	}

	public int getReportResourceId() {
		return reportResourceId;
	}

	public void setReportResourceId(int id) {
		reportResourceId = id;
	}

	public String getResultFile() {
		return resultFile;
	}

	public void setResultFile(String resultFile) {
		this.resultFile = resultFile;
	}

	public String getParamFile() {
		return paramFile;
	}

	public void setParamFile(String paramFile) {
		this.paramFile = paramFile;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public long getResultFormats() {
		return resultFormats;
	}

	public void setResultFormats(long resultFormats) {
		this.resultFormats = resultFormats;
	}

	/** Bits of the JRResultFiles formats that were viewed. */
	public long getViewedFormats() {
		return viewedFormats;
	}

	public void setViewedFormats(long viewedFormats) {
		this.viewedFormats = viewedFormats;
	}

	public boolean getExpire() {
		return expire;
	}

	public void setExpire(boolean expire) {
		this.expire = expire;
	}

	public Date getExpireationTime() {
		return expireationTime;
	}

	/**
	 * Stores the Date itself, so later changes to that Date object also move the expiry.
	 */
	public void setExpireationTime(Date time) {
		expireationTime = time;
	}

	public int getExpireationMethod() {
		return expireationMethod;
	}

	public void setExpireationMethod(int method) {
		expireationMethod = method;
	}

	public int getLaunchType() {
		return launchType;
	}

	public void setLaunchType(int launchType) {
		this.launchType = launchType;
	}

	public int getReportAmount() {
		return reportAmount;
	}

	public void setReportAmount(int reportAmount) {
		this.reportAmount = reportAmount;
	}

	public Hashtable getSheetsResultDetails() {
		return sheetsResultDetails;
	}

	/**
	 * Keeps the caller's table itself, not a copy; getSheetsResultDetails hands out that same
	 * table, and it is null until set.
	 */
	public void setSheetsResultDetails(Hashtable details) {
		sheetsResultDetails = details;
	}

	/** Whether the result has expired at the moment now. */
	public boolean isExpired(long now) {
		// The expiry moment counts as expired: with expire true and an expiry time of 5000 ms, now
		// 5000 gives true and now 4999 gives false. With expire false or no time set, the result
		// is never expired.
		return expire && expireationTime != null && expireationTime.getTime() <= now;
	}

	/**
	 * Formats print as the decimal long, and a null result file prints as null.
	 */
	public String toString() {
		return "ResultInfoImpl[" + resultFile + " formats " + resultFormats + " report " + reportResourceId + "]";
	}
}
