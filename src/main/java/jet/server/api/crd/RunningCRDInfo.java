/*
 * Wraps a CRDInfo as a request that is in progress, adding only its start time and forwarding the
 * request details to the wrapped object. Unlike the completed record it has no id, end time or
 * result, and it offers no getter for the wrapped CRDInfo itself.
 */
package jet.server.api.crd;

import java.io.Serializable;
import java.util.Date;

public class RunningCRDInfo  implements Serializable{
	
	private static final long serialVersionUID = 4486076400481898999L;
	protected CRDInfo crdInfo;
	protected Date startTime;
	
	/**
	 * Stores the CRDInfo by reference; startTime stays null until code in the package or a
	 * subclass sets it.
	 */
	protected RunningCRDInfo(CRDInfo crdInfo) {
		this.crdInfo = crdInfo;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public String getCatalogName() {
		return crdInfo.getCatalogName();
	}

	public String getCatalogPath() {
		return crdInfo.getCatalogPath();
	}

	public String getDataSource() {
		return crdInfo.getDataSource();
	}

	public Date getLastModified() {
		return crdInfo.getLastModified();
	}

	public String getParamFile() {
		return crdInfo.getParamFile();
	}

	public String getPassword() {
		return crdInfo.getPassword();
	}

	public String getQueryName() {
		return crdInfo.getQueryName();
	}

	public int getQueryType() {
		return crdInfo.getQueryType();
	}

	public String getUserName() {
		return crdInfo.getUserName();
	}
	
	public boolean isLazy() {
		return crdInfo.isLazy();
	}
	
	public String toString() {
		StringBuffer buffer =new StringBuffer();             
		buffer.append("[");
		buffer.append("startTime=" + startTime);
		buffer.append(" ,catalogName=" + getCatalogName());
		buffer.append(" ,catalogPath=" + getCatalogPath());
		buffer.append(" ,datasource=" + getDataSource());
		buffer.append(" ,paramFile=" + getParamFile());
		buffer.append(" ,lastModified=" + getLastModified());
		// Masks a non-empty password, and prints a null or empty value as it is.
		buffer.append(" ,password=" + (getPassword() == null || getPassword().length() == 0 ? getPassword() : "******"));
		buffer.append(" ,queryName=" + getQueryName());
		buffer.append(" ,queryType=" + getQueryType());
		buffer.append(" ,userName=" + getUserName());
		buffer.append(" ,isLazy=" + isLazy());
		buffer.append("]");
		return buffer.toString();
	}
}
