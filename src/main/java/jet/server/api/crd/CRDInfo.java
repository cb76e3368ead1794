/*
 * Holds the settings of one request as a serializable value. The constructor builds a CRDInfoKey
 * that carries the catalog path, data source, query type and query name. Every getter and setter
 * for those four values forwards to that key. The other fields sit beside the key and take no part
 * in equality, so two instances with the same key but different users compare equal and share a
 * hash.
 */
package jet.server.api.crd;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class CRDInfo implements Serializable{

	private static final long serialVersionUID = -4736537361985650015L;
	/**
	 * Query-type codes stored in the key; CRDInfoKey treats QUERY_TYPE_PARAMETER specially when it
	 * compares keys.
	 */
	public final static int QUERY_TYPE_QUERY = 1;
	public final static int QUERY_TYPE_QUEYR = 1;
	public final static int QUERY_TYPE_STORED_PROCEDURE = 2;
	public final static int QUERY_TYPE_IMPORTED_SQL = 3;
	public final static int QUERY_TYPE_USER_DEFINED = 4;
	public final static int QUERY_TYPE_HIERARCHICAL = 5;
	public final static int QUERY_TYPE_PARAMETER = 6;
	/**
	 * The identity of this object: equals and hashCode use only this key.
	 */
	protected CRDInfoKey crdKey;
	
	protected String catalogName;
	
	private Date lastModified;
	private String userName;
	private String password;
	
	private String paramFile;
	private boolean lazy;
	private String taskId;
	protected Map paramValues;
	       
	public CRDInfo(String catalogPath,String dataSource,int queryType,String queryName) {
		crdKey = new CRDInfoKey(catalogPath,dataSource,queryType,queryName);
	}
	       
	public String getCatalogName() {
		return catalogName;
	}
	

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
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

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}
	
	public String getCatalogPath() {
		return crdKey.getCatalogPath();
	}

	public String getDataSource() {
		return crdKey.getDataSource();
	}

	public String getQueryName() {
		return crdKey.getQueryName();
	}

	public int getQueryType() {
		return crdKey.getQueryType();
	}

	public void setCatalogPath(String catalogPath) {
		crdKey.setCatalogPath(catalogPath);
	}

	public void setDataSource(String dataSource) {
		crdKey.setDataSource(dataSource);
	}

	public void setQueryName(String queryName) {
		crdKey.setQueryName(queryName);
	}

	public void setQueryType(int queryType) {
		crdKey.setQueryType(queryType);
	}
	
	public Map getParamValues() {
		return paramValues;
	}
	
	/**
	 * Delegates to the keys when both are non-null; if either key is null it falls back to
	 * identity comparison, which matches the fallback in hashCode.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof CRDInfo) {
			CRDInfo crdInfo = (CRDInfo)obj;
			if(crdKey != null && crdInfo.crdKey != null) {
				return crdKey.equals(crdInfo.crdKey);
			}
		}
		return super.equals(obj);
	}

	public int hashCode() {
		return crdKey != null ? crdKey.hashCode() : super.hashCode();
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	public CRDInfoKey getCRDKey() {
		return crdKey;
	}
	
	public String toString() {
		StringBuffer buffer =new StringBuffer();
		buffer.append("[crdKey=" + crdKey.toString());
		buffer.append(", lastModified=" + lastModified);
		buffer.append(", userName=" + userName);
		// The password prints as asterisks unless it is null or empty, in which case that null or
		// empty value is printed as it is.
		buffer.append(", password=" + (password == null || password.length() == 0 ? password : "******"));
		buffer.append(", paramFile=" + paramFile);
		buffer.append(", isLazy=" + lazy);
		buffer.append(", taskId=" + taskId);
		buffer.append("]");
		return buffer.toString();
	}
}
