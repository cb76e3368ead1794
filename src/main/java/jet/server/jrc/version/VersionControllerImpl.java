package jet.server.jrc.version;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jet.server.db.version.VersionInfoRecord;
import jet.server.db.version.VersionInfoTable;
import jet.server.intf.jrs.SchedulingService;
import jet.server.intf.resource.ResourceInfo;
import jet.server.intf.resource.ResultInfo;
import jet.server.jrc.JRDataService;
import jet.server.jrc.resource.CatalogInfoImpl;
import jet.server.jrc.resource.LCInfoImpl;
import jet.server.jrc.resource.ReportInfoImpl;
import jet.server.jrc.resource.ResultInfoImpl;
import jet.server.log.ServiceLogger;
import jet.server.schedule.JRResultFiles;
import jet.util.IntKeyHashtable;

/**
 * The versions of a realm's resources. What each version holds is a row of the realm's
 * VersionInfoTable, cached here by version handle; its files are in the version folders of the
 * VersionFolderManager, with paths kept relative to the version root. A version handle is a new
 * id of the realm's node table, so the repository can use it as the version node's id. Types: 1
 * catalog, 2 report, 3 result, 4 library component; a result's resource is its report. Removing
 * a version removes its files, and tells the removal listener (the repository, which drops the
 * version node) and the scheduling service (for results).
 */
public class VersionControllerImpl {
	/** Told of every version the controller removes. */
	public interface RemovalListener {
		void versionRemoved(int resourceHandle, int versionHandle);
	}

	private JRDataService dataService;
	private VersionFolderManager folderManager;
	private SchedulingService schedulingService;
	private RemovalListener removalListener;
	private final Hashtable rows = new Hashtable();

	public VersionControllerImpl(JRDataService dataService) {
		this.dataService = dataService;
		try {
			Vector v = table().getRecords(dataService.getRealmName());
			for (int i = 0; i < v.size(); i++) {
				VersionInfoRecord r = (VersionInfoRecord) v.elementAt(i);
				rows.put(Integer.valueOf(r.handle), r);
			}
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot read the versions of " + dataService.getRealmName(), e);
		}
	}

	private VersionInfoTable table() {
		return dataService.getVersionInfoTable();
	}

	public void setVersionFolderManager(String versionFolderPath) {
		folderManager = new VersionFolderManager(versionFolderPath);
	}

	public VersionFolderManager getVersionFolderManager() {
		return folderManager;
	}

	public void setSchedulingService(SchedulingService schedulingService) {
		this.schedulingService = schedulingService;
	}

	public synchronized void setRemovalListener(RemovalListener listener) {
		this.removalListener = listener;
	}

	// ------------------------------------------------------------ entity <-> row

	private String rel(String file) {
		return file == null ? null : folderManager.getFileWithoutHistDir(file);
	}

	private void fill(VersionInfoRecord r, ResourceInfo info) {
		r.type = info.getResourceType();
		if (info instanceof CatalogInfoImpl) {
			r.file = rel(((CatalogInfoImpl) info).getCatalog());
		} else if (info instanceof ReportInfoImpl) {
			r.file = rel(((ReportInfoImpl) info).getReportFile());
		} else if (info instanceof LCInfoImpl) {
			r.file = rel(((LCInfoImpl) info).getLc());
		} else if (info instanceof ResultInfo) {
			ResultInfo ri = (ResultInfo) info;
			r.file = rel(ri.getResultFile());
			r.catalogId = ri.getCatalogResourceId();
			r.reportId = ri.getReportResourceId();
			r.paramFile = rel(ri.getParamFile());
			r.taskId = ri.getTaskId();
			r.formats = ri.getResultFormats();
			r.viewed = info instanceof ResultInfoImpl ? ((ResultInfoImpl) info).getViewedFormats() : 0;
			r.expire = ri.getExpire();
			r.expireTime = ri.getExpireationTime() == null ? 0 : ri.getExpireationTime().getTime();
			r.expireMethod = ri.getExpireationMethod();
			r.launchType = ri.getLaunchType();
			r.reportAmount = ri.getReportAmount();
		}
	}

	/** The entity of a row: files of catalogs, reports and LCs absolute, a result's prefix relative. */
	private ResourceInfo entity(VersionInfoRecord r) {
		switch (r.type) {
		case 1:
			return new CatalogInfoImpl(folderManager.toAbsolute(r.file));
		case 2:
			return new ReportInfoImpl(folderManager.toAbsolute(r.file));
		case 4:
			return new LCInfoImpl(folderManager.toAbsolute(r.file));
		case 3:
			ResultInfoImpl ri = new ResultInfoImpl();
			ri.setResultFile(r.file);
			ri.setCatalogResourceId(r.catalogId);
			ri.setReportResourceId(r.reportId < 0 ? r.resourceId : r.reportId);
			ri.setParamFile(r.paramFile);
			ri.setTaskId(r.taskId);
			ri.setResultFormats(r.formats);
			ri.setViewedFormats(r.viewed);
			ri.setExpire(r.expire);
			ri.setExpireationTime(r.expireTime == 0 ? null : new Date(r.expireTime));
			ri.setExpireationMethod(r.expireMethod);
			ri.setLaunchType(r.launchType);
			ri.setReportAmount(r.reportAmount);
			return ri;
		default:
			return null;
		}
	}

	// ------------------------------------------------------------ versions

	/** Adds the version to the resource (its id as a string) and returns its handle; -1 on failure. */
	public synchronized int addVersion(ResourceInfo resourceInfo, int type, String resourceHandle) {
		try {
			VersionInfoRecord r = new VersionInfoRecord();
			r.handle = dataService.getNodeTable().newID();
			r.resourceId = Integer.parseInt(resourceHandle.trim());
			fill(r, resourceInfo);
			r.type = type;
			table().insertRecord(dataService.getRealmName(), r);
			rows.put(Integer.valueOf(r.handle), r);
			return r.handle;
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			return -1;
		} catch (NumberFormatException e) {
			ServiceLogger.logError(e);
			return -1;
		}
	}

	/** Replaces what the version of handle scheduleID holds. */
	public synchronized void updateVersion(ResourceInfo resourceInfo, int scheduleID, int type, String resourceHandle) {
		VersionInfoRecord old = (VersionInfoRecord) rows.get(Integer.valueOf(scheduleID));
		if (old == null) {
			return;
		}
		VersionInfoRecord r = old.copy();
		fill(r, resourceInfo);
		r.type = type;
		try {
			table().updateRecord(r);
			rows.put(Integer.valueOf(r.handle), r);
		} catch (SQLException e) {
			ServiceLogger.logError(e);
		}
	}

	private Vector rowsOf(int type, int resourceHandle) {
		Vector v = new Vector();
		for (Enumeration e = rows.elements(); e.hasMoreElements();) {
			VersionInfoRecord r = (VersionInfoRecord) e.nextElement();
			if (r.type == type && r.resourceId == resourceHandle) {
				v.addElement(r);
			}
		}
		java.util.Collections.sort(v, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				return Integer.compare(((VersionInfoRecord) a).handle, ((VersionInfoRecord) b).handle);
			}
		});
		return v;
	}

	/** Version handle to entity, for the resource's versions of the type. */
	public synchronized IntKeyHashtable getVersions(int type, int resourceHandle) {
		IntKeyHashtable t = new IntKeyHashtable();
		Vector v = rowsOf(type, resourceHandle);
		for (int i = 0; i < v.size(); i++) {
			VersionInfoRecord r = (VersionInfoRecord) v.elementAt(i);
			t.put(r.handle, entity(r));
		}
		return t;
	}

	public synchronized ResourceInfo getVersion(int type, int resourceHandle, int version) {
		VersionInfoRecord r = (VersionInfoRecord) rows.get(Integer.valueOf(version));
		return r == null || r.type != type || r.resourceId != resourceHandle ? null : entity(r);
	}

	/** The newest version (highest handle) of the type, or null. */
	public synchronized ResourceInfo getLatestVersion(int type, int resourceHandle) {
		Vector v = rowsOf(type, resourceHandle);
		return v.isEmpty() ? null : entity((VersionInfoRecord) v.lastElement());
	}

	/** The handle of the newest version of the type, or -1. */
	public synchronized int getLatestVersionHandle(int type, int resourceHandle) {
		Vector v = rowsOf(type, resourceHandle);
		return v.isEmpty() ? -1 : ((VersionInfoRecord) v.lastElement()).handle;
	}

	/** The type of the version of that handle, or 0. */
	public synchronized int getVersionType(int version) {
		VersionInfoRecord r = (VersionInfoRecord) rows.get(Integer.valueOf(version));
		return r == null ? 0 : r.type;
	}

	public boolean removeVersion(int type, int resourceHandle, int version) {
		VersionInfoRecord r;
		synchronized (this) {
			r = (VersionInfoRecord) rows.get(Integer.valueOf(version));
			if (r == null || r.type != type || r.resourceId != resourceHandle) {
				return false;
			}
		}
		return remove(r);
	}

	/** Removes the row and the files of the version, then tells the listeners. */
	private boolean remove(VersionInfoRecord r) {
		RemovalListener listener;
		synchronized (this) {
			try {
				table().deleteRecord(r.handle);
			} catch (SQLException e) {
				ServiceLogger.logError(e);
				return false;
			}
			rows.remove(Integer.valueOf(r.handle));
			if (r.type == 3) {
				folderManager.deleteResultFiles(r.file, r.formats);
				if (r.paramFile != null) {
					folderManager.deleteFile(r.paramFile);
				}
			} else {
				folderManager.deleteFile(r.file);
			}
			listener = removalListener;
		}
		if (listener != null) {
			listener.versionRemoved(r.resourceId, r.handle);
		}
		if (r.type == 3 && schedulingService != null) {
			schedulingService.resultVersionRemoved(r.resourceId, r.handle);
		}
		return true;
	}

	public boolean removeVersions(int type, int resourceHandle) {
		Vector v;
		synchronized (this) {
			v = rowsOf(type, resourceHandle);
		}
		boolean ok = true;
		for (int i = 0; i < v.size(); i++) {
			ok &= remove((VersionInfoRecord) v.elementAt(i));
		}
		return ok;
	}

	/** Keeps the newest fileCount versions of the type and removes the older ones; 0 or less keeps all. */
	public void adjustVersions(int resourceHandle, int resourceType, int fileCount) {
		if (fileCount <= 0) {
			return;
		}
		Vector v;
		synchronized (this) {
			v = rowsOf(resourceType, resourceHandle);
		}
		for (int i = 0; i < v.size() - fileCount; i++) {
			remove((VersionInfoRecord) v.elementAt(i));
		}
	}

	/** A new number of versions to keep for every resource; the older versions beyond it go. */
	public void chgVerFldNum(int newFileCount) {
		folderManager.setFolderCount(newFileCount);
		if (newFileCount <= 0) {
			return;
		}
		Hashtable seen = new Hashtable();
		synchronized (this) {
			for (Enumeration e = rows.elements(); e.hasMoreElements();) {
				VersionInfoRecord r = (VersionInfoRecord) e.nextElement();
				seen.put(r.resourceId + ":" + r.type, new int[] { r.resourceId, r.type });
			}
		}
		for (Enumeration e = seen.elements(); e.hasMoreElements();) {
			int[] k = (int[]) e.nextElement();
			adjustVersions(k[0], k[1], newFileCount);
		}
	}

	/** The absolute archive folder of the report (a folder relative to the version root). */
	public String getArchivePath(String reportName) {
		return folderManager.getArchivePath(reportName);
	}

	// ------------------------------------------------------------ results

	/** The version of handle versionHandle if it belongs to the resource id; null otherwise. */
	public synchronized ResourceInfo getVersionByID(int id, int versionHandle) {
		VersionInfoRecord r = (VersionInfoRecord) rows.get(Integer.valueOf(versionHandle));
		return r == null || r.resourceId != id ? null : entity(r);
	}

	/**
	 * The handle of the result version of the report versionHandle whose result files are named
	 * nodeName (the last part of their prefix, in any case); -1 when there is none.
	 */
	public synchronized int getDynamicResultVersionId(String nodeName, int versionHandle) {
		Vector v = rowsOf(3, versionHandle);
		for (int i = v.size() - 1; i >= 0; i--) {
			VersionInfoRecord r = (VersionInfoRecord) v.elementAt(i);
			if (nameOf(r.file).equalsIgnoreCase(nodeName)) {
				return r.handle;
			}
		}
		return -1;
	}

	private static String nameOf(String prefix) {
		if (prefix == null) {
			return "";
		}
		String p = prefix.replace('\\', '/');
		return p.substring(p.lastIndexOf('/') + 1);
	}

	public boolean removeVersionByID(int id, int versionHandle) {
		VersionInfoRecord r;
		synchronized (this) {
			r = (VersionInfoRecord) rows.get(Integer.valueOf(versionHandle));
			if (r == null || r.resourceId != id) {
				return false;
			}
		}
		return remove(r);
	}

	private Vector results(int reportID, int catalogID) {
		Vector v = new Vector();
		for (Enumeration e = rows.elements(); e.hasMoreElements();) {
			VersionInfoRecord r = (VersionInfoRecord) e.nextElement();
			if (r.type == 3 && ((reportID >= 0 && (r.reportId == reportID || (r.reportId < 0 && r.resourceId == reportID)))
					|| (catalogID >= 0 && r.catalogId == catalogID))) {
				v.addElement(r);
			}
		}
		java.util.Collections.sort(v, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				return Integer.compare(((VersionInfoRecord) a).handle, ((VersionInfoRecord) b).handle);
			}
		});
		return v;
	}

	private Vector entities(Vector rs) {
		Vector v = new Vector();
		for (int i = 0; i < rs.size(); i++) {
			v.addElement(entity((VersionInfoRecord) rs.elementAt(i)));
		}
		return v;
	}

	/** The results (ResultInfo) of the report, oldest first. */
	public synchronized Vector getResultByReport(int reportID) {
		return entities(results(reportID, -1));
	}

	/** The results (ResultInfo) run on the catalog, oldest first. */
	public synchronized Vector getResultByCatalog(int catalogID) {
		return entities(results(-1, catalogID));
	}

	/** Removes the results run on the catalog, files and all. */
	public void removeResultsByCatalog(int catalogId) {
		Vector v;
		synchronized (this) {
			v = results(-1, catalogId);
		}
		for (int i = 0; i < v.size(); i++) {
			remove((VersionInfoRecord) v.elementAt(i));
		}
	}

	/** Removes the results whose expiry time has passed. */
	public void expireDynamicResultDelete() {
		long now = System.currentTimeMillis();
		Vector v = new Vector();
		synchronized (this) {
			for (Enumeration e = rows.elements(); e.hasMoreElements();) {
				VersionInfoRecord r = (VersionInfoRecord) e.nextElement();
				if (r.type == 3 && r.expire && r.expireTime > 0 && r.expireTime <= now) {
					v.addElement(r);
				}
			}
		}
		for (int i = 0; i < v.size(); i++) {
			remove((VersionInfoRecord) v.elementAt(i));
		}
	}

	/**
	 * Marks the format (a suffix such as ".pdf", or a format index) as viewed on the newest result
	 * version of type versionType whose files are named nodeName. nodeType and pageCount are not
	 * kept.
	 */
	public synchronized void updateViewedFormats(int versionType, String nodeName, int nodeType, String format,
			long pageCount) {
		int index = formatIndex(format);
		if (index < 0) {
			return;
		}
		VersionInfoRecord found = null;
		for (Enumeration e = rows.elements(); e.hasMoreElements();) {
			VersionInfoRecord r = (VersionInfoRecord) e.nextElement();
			if (r.type == versionType && nameOf(r.file).equalsIgnoreCase(nodeName)
					&& (found == null || r.handle > found.handle)) {
				found = r;
			}
		}
		if (found != null) {
			setViewed(found.handle, index);
		}
	}

	/** Marks the format index of the result version as viewed. */
	public synchronized boolean setViewed(int versionHandle, int formatIndex) {
		VersionInfoRecord r = (VersionInfoRecord) rows.get(Integer.valueOf(versionHandle));
		if (r == null || formatIndex < 0 || formatIndex >= JRResultFiles.suffixs.length) {
			return false;
		}
		VersionInfoRecord n = r.copy();
		n.viewed |= 1L << formatIndex;
		try {
			table().updateRecord(n);
			rows.put(Integer.valueOf(n.handle), n);
			return true;
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			return false;
		}
	}

	/** The JRResultFiles index of a suffix (".pdf", "pdf") or of a number; -1 for none. */
	public static int formatIndex(String format) {
		if (format == null) {
			return -1;
		}
		String f = format.trim().toLowerCase();
		for (int i = 0; i < JRResultFiles.suffixs.length; i++) {
			if (JRResultFiles.suffixs[i].equals(f) || JRResultFiles.suffixs[i].substring(1).equals(f)) {
				return i;
			}
		}
		try {
			int i = Integer.parseInt(f);
			return i >= 0 && i < JRResultFiles.suffixs.length ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Sets the expiry of the result version: no expiry for a null time. */
	public synchronized boolean setExpiry(int versionHandle, Date time, int method) {
		VersionInfoRecord r = (VersionInfoRecord) rows.get(Integer.valueOf(versionHandle));
		if (r == null) {
			return false;
		}
		VersionInfoRecord n = r.copy();
		n.expire = time != null;
		n.expireTime = time == null ? 0 : time.getTime();
		n.expireMethod = method;
		try {
			table().updateRecord(n);
			rows.put(Integer.valueOf(n.handle), n);
			return true;
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			return false;
		}
	}

	public synchronized void clearMem() {
		rows.clear();
		removalListener = null;
		schedulingService = null;
	}
}
