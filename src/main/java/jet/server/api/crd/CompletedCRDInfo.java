/*
 * Wraps a CRDInfo as the record of a finished run, adding an id, start and completion times and a
 * success flag, and forwards the request details to the wrapped object. The constructor is
 * protected and the extra fields have no setters here, so code in the package or a subclass must
 * fill them.
 */
package jet.server.api.crd;

import java.io.Serializable;
import java.util.Date;

public class CompletedCRDInfo implements Serializable{

	private static final long serialVersionUID = -7017427487654518437L;
	protected CRDInfo crdInfo;
	protected Date startTime;
	protected Date completedTime;
	protected boolean success;
	protected int id;
	/**
	 * Keeps the given CRDInfo by reference; each forwarding getter dereferences it, so passing
	 * null makes them throw NullPointerException.
	 */
	protected CompletedCRDInfo(CRDInfo crdInfo) {
		this.crdInfo = crdInfo;
	}
	public CRDInfo getCrdInfo() {
		return crdInfo;
	}
	public Date getStartTime() {
		return startTime;
	}
	public Date getCompletedTime() {
		return completedTime;
	}
	public boolean isSuccess() {
		return success;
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
		buffer.append("id=" + id);
		buffer.append(" ,startTime=" + startTime);
		buffer.append(" ,completedTime=" + completedTime);
		buffer.append(" ,isSuccess=" + success);
		buffer.append(" ,catalogName=" + getCatalogName());
		buffer.append(" ,catalogPath=" + getCatalogPath());
		buffer.append(" ,datasource=" + getDataSource());
		buffer.append(" ,paramFile=" + getParamFile());
		// Masks a non-empty password with asterisks, as CRDInfo.toString does; the id is printed
		// first to tell runs apart.
		buffer.append(" ,password=" + (getPassword() == null || getPassword().length() == 0 ? getPassword() : "******"));
		buffer.append(" ,queryName=" + getQueryName());
		buffer.append(" ,queryType=" + getQueryType());
		buffer.append(" ,userName=" + getUserName());
		buffer.append(" ,isLazy=" + isLazy());
		buffer.append("]");
		return buffer.toString();
	}
	public int getId() {
		return id;
	}
	
}
