/*
 * Carries catalog, data source, query and version values as plain mutable properties on top of
 * DataVersionModel, with no validation. Every int and long starts at 0 and every String at null
 * until its setter runs, and each getter returns exactly what the matching setter last stored.
 */
package jet.server.db.model;

public abstract class AbstractCRDInfoModel extends DataVersionModel {

	/**
	 * Catalog identity fields; catalogId and catalogPath are set independently, so nothing keeps
	 * them consistent with each other.
	 */
	private int catalogId;
	private String catalogPath;
	private String dataSource;
	private int queryType;
	private String queryName;
	private long lastModified;
	private String userName;
	/**
	 * Stored and returned as given; the getter hands back the same String reference the setter
	 * received.
	 */
	private String password;
	private String paramFile;
	private int lazy;
	/**
	 * resultVersion and catalogVersion, like lastModified and catalogLastModified, are independent
	 * values, so setting one never touches its counterpart.
	 */
	private int resultVersion;
	private int catalogVersion;
	private long catalogLastModified;

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	public String getQueryName() {
		return queryName;
	}

	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getParamFile() {
		return paramFile;
	}

	public void setParamFile(String paramFile) {
		this.paramFile = paramFile;
	}

	public int getLazy() {
		return lazy;
	}

	public void setLazy(int lazy) {
		this.lazy = lazy;
	}

	public int getResultVersion() {
		return resultVersion;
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

	public long getCatalogLastModified() {
		return catalogLastModified;
	}

	public void setCatalogLastModified(long catalogLastModified) {
		this.catalogLastModified = catalogLastModified;
	}

	public int getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(int catalogId) {
		this.catalogId = catalogId;
	}
	
	public String getCatalogPath() {
		return catalogPath;
	}

	public void setCatalogPath(String catalogPath) {
		this.catalogPath = catalogPath;
	}

}
