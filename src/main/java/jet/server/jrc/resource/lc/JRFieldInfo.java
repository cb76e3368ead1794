/*
 * Identifies a field by catalog, data source, query and a path of detail names whose last element
 * is the field name. The constructor validates the parts once, then builds the "/"-joined full
 * path and an MD5 digest of that path as the signature. Equality compares the four parts and the
 * hash uses the full path, so equal objects hash alike. For example, ("c","d","q",{"t","f"}) gives
 * the full path "c/d/q/t/f" and the field name "f".
 */
package jet.server.jrc.resource.lc;

import java.io.Serializable;
import java.util.Arrays;

import jet.server.api.lc.FieldInfo;
import jet.server.util.MD5;

public class JRFieldInfo implements FieldInfo, Serializable {
	private final static long serialVersionUID = 1103862182806968500L;
	
	private final static String SEPARATOR = "/";
	
	private String catalog;
	private String dataSource;
	private String query;
	private String[] fieldDetails;
	private String fieldName;
	private String fullPath;
	/**
	 * Fixed at 1; nothing in the class changes it.
	 */
	private int	type = 1;
	private String signature = null;
	
	public JRFieldInfo(String catalog, String dataSource, String query, String[] fieldDetails) {
		// At least two details are required; fewer, or any null part, throws
		// IllegalArgumentException.
		if ( catalog == null || dataSource == null || query == null || fieldDetails == null || fieldDetails.length < 2 )	
			throw new IllegalArgumentException();
		
		this.catalog = catalog;
		this.dataSource = dataSource;
		this.query = query;
		// The array is stored as given, and getFieldDetails returns that same array.
		this.fieldDetails = fieldDetails;
		this.fieldName = fieldDetails[fieldDetails.length-1];
		
		StringBuilder fp = new StringBuilder();
		fp.append(catalog).append(SEPARATOR).append(dataSource).append(SEPARATOR).append(query);
		for ( int i=0; i<fieldDetails.length; i++ ) {
			fp.append(SEPARATOR).append(fieldDetails[i]);
		}
		this.fullPath = fp.toString();
		this.signature = MD5.getMD5Digest(this.fullPath);
	}
	
	public boolean equals(Object obj) {
		if ( !(obj instanceof JRFieldInfo) ) return false;
		
		JRFieldInfo jrFieldInfo = (JRFieldInfo) obj;
		if ( 
				this.catalog.equals(jrFieldInfo.catalog) 
				&& this.dataSource.equals(jrFieldInfo.dataSource)
				&& this.query.equals(jrFieldInfo.query)
				&& Arrays.equals(this.fieldDetails, jrFieldInfo.fieldDetails)
		) {
			return true;
		}
		return false;
	}
	
	/**
	 * Equal parts build identical full paths, so this agrees with equals.
	 */
	public int hashCode() {
		return this.fullPath.hashCode();
	}
	
	public String toString() {
		return this.fullPath;
	}
	
	public String getCatalog() {
		return catalog;
	}

	public String getDataSource() {
		return dataSource;
	}

	public String getQuery() {
		return query;
	}

	public String[] getFieldDetails() {
		return fieldDetails;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFullPath() {
		return fullPath;
	}
	
	public int getType() {
		return type;
	}
	
	public String getSignature() {
		return this.signature;
	}

}
