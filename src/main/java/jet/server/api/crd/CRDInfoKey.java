/*
 * Identifies a request by catalog path, data source, query type and query name, and defines the
 * equality used to match requests. Null strings count as empty, and the query type matters only
 * when one side is the parameter type, so equals and hashCode must keep that rule in step.
 */
package jet.server.api.crd;

import java.io.Serializable;

public class CRDInfoKey implements Serializable{

	private static final long serialVersionUID = 8334731803881333784L;
	private String catalogPath;
	private String dataSource;
	private int queryType;
	private String queryName;
	public CRDInfoKey(String catalogPath,String dataSource,int queryType,String queryName) {
		this.catalogPath = catalogPath;
		this.dataSource = dataSource;
		this.queryType = queryType;
		this.queryName = queryName;
	}
	public String getCatalogPath() {
		return catalogPath;
	}
	public void setCatalogPath(String catalogPath) {
		this.catalogPath = catalogPath;
	}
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
	/**
	 * A null path, data source or query name on either key is set to an empty string in place
	 * before comparing. Example: types 1 and 2 with the same strings are equal, while type 6
	 * against type 1 is not, because only QUERY_TYPE_PARAMETER makes the type count.
	 */
	public boolean equals(Object obj) {
		boolean isEquals = false;
		
		if(obj instanceof CRDInfoKey) {
			CRDInfoKey key = (CRDInfoKey)obj;
			if(catalogPath==null){
				catalogPath = "";
			}
			if(key.catalogPath==null){
				key.catalogPath = "";
			}
			if(!catalogPath.equals(key.catalogPath)){
				return false;
			}
			if(dataSource==null){
				dataSource = "";
			}
			if(key.dataSource==null){
				key.dataSource = "";
			}
			if(!dataSource.equals(key.dataSource)){
				return false;
			}
			if((queryType == CRDInfo.QUERY_TYPE_PARAMETER || key.queryType == CRDInfo.QUERY_TYPE_PARAMETER) && queryType != key.queryType) {
				return false;
			}
			if(queryName==null){
				queryName = "";
			}
			if(key.queryName==null){
				key.queryName = "";
			}
			return queryName.equals(key.queryName);
		}else {
			isEquals = super.equals(obj);
		}
		return isEquals;
	}
	public String toString() {
		StringBuffer buffer =new StringBuffer();
		buffer.append("[catalogPath=" + catalogPath);
		buffer.append(", datasource=" + dataSource);
		buffer.append(", queryType=" + queryType);
		buffer.append(", queryName=" + queryName);
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Mixes the three strings with the 17/37 scheme and adds the type only for
	 * QUERY_TYPE_PARAMETER, so keys that equals treats as equal (say types 1 and 2) get the same
	 * hash. Null fields are set to empty here as well.
	 */
	public int hashCode(){
		int hash = 17;
		if(catalogPath==null){
			catalogPath = "";
		}
		if(dataSource==null){
			dataSource = "";
		}
		if(queryName==null){
			queryName = "";
		}
		hash = hash * 37 + catalogPath.hashCode();
		hash = hash * 37 + dataSource.hashCode();
		if(queryType == CRDInfo.QUERY_TYPE_PARAMETER){
			hash = hash * 37 + (new Integer(queryType)).hashCode();
		}
		hash = hash * 37 + queryName.hashCode();
		return hash;
	}
}
