/*
 * Extends CRDInfo with the run state of one CRD: a result version, a status of not ready, running
 * or ready, the catalog version and date, connection configs and runtime connection overrides. The
 * running, notReady and ready methods move the status, and running also stamps the start time. The
 * id and result version together name the result file, which can be prefixed by the server id.
 * convert in CRDResultToolkit reads the catalog, query, parameter and runtime fields to build a
 * query.
 */
package jet.server.crd;

import com.jinfonet.api.crd.QueryInformation;

import java.util.Date;
import java.util.Map;

import jet.server.ServerEnv;
import jet.server.api.crd.CRDInfo;
import jet.server.api.crd.CRDInfoKey;

public class ExtCRDInfo extends CRDInfo {

	/**
	 * These status codes are held in status; a new info starts at 0, not ready.
	 */
	public static final int STATUS_TYPE_NOT_READY = 0;

	public static final int STATUS_TYPE_RUNNING = 1;

	public static final int STATUS_TYPE_READY = 2;

	private static final long serialVersionUID = -5170118050265961043L;

	private int resultVersion;

	private int status;

	private int catalogVersion;

	private Date catalogLastModified;

	private String configFile;

	private int id;

	private Date startTime;

	/**
	 * Maps config names to String arrays, of which convert keeps only the first value.
	 */
	private Map connConfigs;

	/**
	 * The runtime overrides default to empty strings and must stay non-null, because
	 * runtimeConnInfoEquals calls equals on each of them.
	 */
	private String runtimeJndiName = "";

	private String runtimeJdbcUrl = "";

	private String runtimeUserName = "";

	private String runtimePassword = "";

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		buf.append("id=" + this.id);
		buf.append(" ," + "resultVersion=" + this.resultVersion);
		buf.append(" ," + "status=" + this.status);
		buf.append(" ," + "catalogVersion=" + this.catalogVersion);
		buf.append(" ," + "catalogLastModified=" + this.catalogLastModified);
		buf.append(" ," + "configFile=" + this.configFile);
		buf.append(" ," + "runtimeJndiName=" + this.runtimeJndiName);
		buf.append(" ," + "runtimeJdbcUrl=" + this.runtimeJdbcUrl);
		buf.append(" ," + "runtimeUserName=" + this.runtimeUserName);
		// 不输出密码明文
		buf.append(" ," + "runtimePassword="
				+ (this.runtimePassword == null || this.runtimePassword.length() == 0 ? this.runtimePassword : "******"));
		buf.append(" ," + super.toString());
		buf.append("]");
		return buf.toString();
	}

	public ExtCRDInfo(final String catalogPath, final String queryName, final int queryType, final String dataSource) {
		super(catalogPath, dataSource, queryType, queryName);
	}

	public CRDInfoKey getCRDKey() {
		return crdKey;
	}

	public void setCRDKey(CRDInfoKey key) {
		crdKey = key;
	}

	public int getResultVersion() {
		return this.resultVersion;
	}

	public void setResultVersion(int resultVersion) {
		this.resultVersion = resultVersion;
	}

	public int getCatalogVersion() {
		return catalogVersion;
	}

	public void setCatalogVersion(int catalogVersion) {
		this.catalogVersion = catalogVersion;
	}

	public Date getCatalogLastModified() {
		return catalogLastModified;
	}

	public void setCatalogLastModified(Date catalogLastModified) {
		this.catalogLastModified = catalogLastModified;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public void running() {
		// The start time is set only here, so it stays null until the first running call.
		startTime = new Date();
		status = STATUS_TYPE_RUNNING;
	}

	public boolean isRunning() {
		return status == STATUS_TYPE_RUNNING;
	}

	public void notReady() {
		status = STATUS_TYPE_NOT_READY;
	}

	public boolean isNotReady() {
		return status == STATUS_TYPE_NOT_READY;
	}

	public void ready() {
		status = STATUS_TYPE_READY;
	}

	public boolean isReady() {
		return status == STATUS_TYPE_READY;
	}

	public String getConfigFile() {
		return configFile;
	}

	/**
	 * A blank or whitespace-only config file also counts as unset; e.g. id 7 with no config file
	 * gives "7.cfg".
	 */
	public String getAutoConfigFile() {
		// 未设置配置文件时使用 id.cfg
		if (this.configFile == null || this.configFile.trim().length() == 0)
			return getId() + ".cfg";
		return this.configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public void setParamValues(Map paramValues) {
		this.paramValues = paramValues;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRuntimeJndiName() {
		return runtimeJndiName;
	}

	public void setRuntimeJndiName(String runtimeJndiName) {
		this.runtimeJndiName = runtimeJndiName;
	}

	public String getRuntimeJdbcUrl() {
		return runtimeJdbcUrl;
	}

	public void setRuntimeJdbcUrl(String runtimeJdbcUrl) {
		this.runtimeJdbcUrl = runtimeJdbcUrl;
	}

	public String getRuntimeUserName() {
		return runtimeUserName;
	}

	public void setRuntimeUserName(String runtimeUserName) {
		this.runtimeUserName = runtimeUserName;
	}

	public String getRuntimePassword() {
		return runtimePassword;
	}

	public void setRuntimePassword(String runtimePassword) {
		this.runtimePassword = runtimePassword;
	}

	public boolean runtimeConnInfoEquals(QueryInformation qif) {
		// True only when all four runtime values match the query info exactly; an empty override
		// matches an empty value from qif but not null.
		if (this.getRuntimePassword().equals(qif.getRuntimePwd())
				&& this.getRuntimeUserName().equals(qif.getRuntimeUser())
				&& this.getRuntimeJdbcUrl().equals(qif.getRuntimeJdbcUrl())
				&& this.getRuntimeJndiName().equals(qif.getRuntimeJndiName()))
			return true;
		return false;
	}

	public Map getConnConfigs() {
		return this.connConfigs;
	}

	public void setConnConfigs(Map map) {
		this.connConfigs = map;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void nextResultVersion() {
		// Bumping the version makes getResultFile and new result keys name a new result.
		resultVersion = resultVersion + 1;
	}

	public String getResultFile() {
		// E.g. id 7 and version 3 give "7_3.rst", and on server "S1" they give "S1_7_3.rst"; a
		// blank server id adds no prefix.
		String resultFile = getId() + "_" + resultVersion + ".rst";
		String serverId = ServerEnv.getServerID();
		if (serverId != null && serverId.trim().length() > 0)
			resultFile = serverId + "_" + resultFile;
		return resultFile;
	}
}
