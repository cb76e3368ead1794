package jet.server.jrc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jet.cache.Cache;
import jet.dataservice.api.JDataService;
import jet.server.api.crd.CRDInfo;
import jet.server.api.crd.CompletedCRDInfo;
import jet.server.api.crd.RunningCRDInfo;
import jet.server.crd.CRDResultKey;
import jet.server.crd.CRDResultToolkit;
import jet.server.crd.CRDSimpleResult;
import jet.server.crd.ExtCRDInfo;
import jet.server.db.core.GlobalDataService;
import jet.server.db.dao.CRDInfoDAO;
import jet.server.db.model.CRDInfoModel;
import jet.server.log.ServiceLogger;
import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;

/**
 * The server's cached report data (CRD). It keeps the CRD definitions of the CRD_INFO table as
 * ExtCRDInfo, runs their queries through the data engine into result files in the storage's
 * CRD_CACHE root, hands the current results out for reading, and tells the running and completed
 * runs. A result that a new run replaces, or whose CRD is removed, expires: its file is deleted
 * when its last reader releases it.
 */
public class JRRemoteCRDManager {
	private final JDataService dataService;
	private final CRDInfoDAO dao;
	/** id to ExtCRDInfo */
	private final Hashtable infos = new Hashtable();
	/** id to the current CRDSimpleResult */
	private final Hashtable results = new Hashtable();
	private final Vector running = new Vector();
	private final Vector completed = new Vector();
	private final Cache cache = new Cache();

	/**
	 * Reads the definitions from the CRD_INFO table of the system database; a CRD whose stored
	 * result version has its file in the cache serves that result again, ready.
	 */
	public JRRemoteCRDManager(JDataService dataService) throws SQLException, IOException, StorageException {
		this.dataService = dataService;
		this.dao = GlobalDataService.getInstance().getCRDInfoDAO();
		Connection conn = connection();
		try {
			List rows = dao.listAll(conn);
			for (Iterator it = rows.iterator(); it.hasNext();) {
				ExtCRDInfo info = toInfo((CRDInfoModel) it.next());
				infos.put(Integer.valueOf(info.getId()), info);
				restore(info);
			}
		} finally {
			conn.close();
		}
	}

	private void restore(ExtCRDInfo info) throws IOException, StorageException {
		Storage storage = StorageEnv.getStorage();
		String fileName = info.getResultFile();
		if (info.getResultVersion() <= 0 || !storage.exists(Storage.StorageRoot.CRD_CACHE, fileName))
			return;
		CRDSimpleResult result = new CRDSimpleResult(new CRDResultKey(info.getCRDKey(), info.getResultVersion()),
				CRDResultToolkit.convert(info).getType());
		persisted(result, fileName, storage.map(Storage.StorageRoot.CRD_CACHE, fileName));
		results.put(Integer.valueOf(info.getId()), result);
		info.ready();
	}

	/**
	 * The folder of the CRD_CACHE root on this server's disk, written with "/" and ending with
	 * it; a result's persist file is this path and its file name.
	 */
	public static String getCachePath() {
		return StorageEnv.getStorageEnv(StorageEnv.getThreadMember()).getDiskDir(Storage.StorageRoot.CRD_CACHE)
				.replace('\\', '/');
	}

	private static Connection connection() throws SQLException {
		return GlobalDataService.getInstance().getDatabase().getConnector().getConnection();
	}

	private static ExtCRDInfo toInfo(CRDInfoModel m) {
		ExtCRDInfo info = new ExtCRDInfo(m.getCatalogPath(), m.getQueryName(), m.getQueryType(), m.getDataSource());
		info.setId(m.getId());
		String path = m.getCatalogPath() == null ? "" : m.getCatalogPath();
		info.setCatalogName(path.substring(path.lastIndexOf('/') + 1));
		info.setLastModified(m.getLastModified() == 0 ? null : new Date(m.getLastModified()));
		info.setUserName(m.getUserName());
		info.setPassword(m.getPassword());
		info.setParamFile(m.getParamFile());
		info.setLazy(m.getLazy() != 0);
		info.setResultVersion(m.getResultVersion());
		info.setCatalogVersion(m.getCatalogVersion());
		info.setCatalogLastModified(m.getCatalogLastModified() == 0 ? null : new Date(m.getCatalogLastModified()));
		info.setTaskId(m.getTaskId());
		info.setConfigFile(m.getConfigFile());
		return info;
	}

	/** Copies the definition of info into the row, which keeps its id and version. */
	private static void toModel(CRDInfo info, CRDInfoModel m) {
		m.setCatalogPath(info.getCatalogPath());
		m.setDataSource(info.getDataSource());
		m.setQueryType(info.getQueryType());
		m.setQueryName(info.getQueryName());
		m.setLastModified(info.getLastModified() == null ? 0 : info.getLastModified().getTime());
		m.setUserName(info.getUserName());
		m.setPassword(info.getPassword());
		m.setParamFile(info.getParamFile());
		m.setLazy(info.isLazy() ? 1 : 0);
		m.setTaskId(info.getTaskId());
		if (info instanceof ExtCRDInfo) {
			ExtCRDInfo ext = (ExtCRDInfo) info;
			m.setResultVersion(ext.getResultVersion());
			m.setCatalogVersion(ext.getCatalogVersion());
			m.setCatalogLastModified(ext.getCatalogLastModified() == null ? 0 : ext.getCatalogLastModified().getTime());
			m.setConfigFile(ext.getConfigFile());
		}
	}

	/** Adds the definition to the table; returns it as kept here, with its new id. */
	public synchronized ExtCRDInfo addCRD(CRDInfo info) throws SQLException {
		info.setLastModified(new Date());
		CRDInfoModel m = new CRDInfoModel();
		toModel(info, m);
		Connection conn = connection();
		try {
			dao.insert(conn, m);
		} finally {
			conn.close();
		}
		ExtCRDInfo ext = toInfo(m);
		infos.put(Integer.valueOf(ext.getId()), ext);
		return ext;
	}

	/** Changes the definition of the CRD id to that of info; false when there is no such CRD. */
	public synchronized boolean changeCRD(int id, CRDInfo info) throws SQLException {
		ExtCRDInfo ext = getCRD(id);
		if (ext == null)
			return false;
		info.setLastModified(new Date());
		Connection conn = connection();
		try {
			CRDInfoModel m = dao.get(conn, id);
			if (m == null)
				return false;
			toModel(info, m);
			m.setResultVersion(ext.getResultVersion());
			if (dao.update(conn, m) == 0)
				return false;
			ExtCRDInfo changed = toInfo(m);
			ext.setCRDKey(changed.getCRDKey());
			ext.setCatalogName(changed.getCatalogName());
			ext.setLastModified(changed.getLastModified());
			ext.setUserName(changed.getUserName());
			ext.setPassword(changed.getPassword());
			ext.setParamFile(changed.getParamFile());
			ext.setLazy(changed.isLazy());
			ext.setTaskId(changed.getTaskId());
			ext.setCatalogVersion(changed.getCatalogVersion());
			ext.setCatalogLastModified(changed.getCatalogLastModified());
			ext.setConfigFile(changed.getConfigFile());
			return true;
		} finally {
			conn.close();
		}
	}

	/** Removes the CRD and lets its result expire; false when there is no such CRD. */
	public synchronized boolean removeCRD(int id) throws SQLException {
		Connection conn = connection();
		try {
			if (dao.delete(conn, dao.get(conn, id)) == 0)
				return false;
		} finally {
			conn.close();
		}
		infos.remove(Integer.valueOf(id));
		CRDSimpleResult old = (CRDSimpleResult) results.remove(Integer.valueOf(id));
		if (old != null)
			old.setExpired(true);
		return true;
	}

	public ExtCRDInfo getCRD(int id) {
		return (ExtCRDInfo) infos.get(Integer.valueOf(id));
	}

	/** All the CRDs, as ExtCRDInfo. */
	public synchronized Vector getCRDs() {
		return new Vector(infos.values());
	}

	/** The CRDs of the catalog at that repository path, as ExtCRDInfo. */
	public synchronized Vector getCRDsByCatalog(String catalogPath) throws SQLException {
		Vector v = new Vector();
		Connection conn = connection();
		try {
			List rows = dao.getByCatalog(conn, catalogPath);
			for (Iterator it = rows.iterator(); it.hasNext();) {
				Object info = infos.get(Integer.valueOf(((CRDInfoModel) it.next()).getId()));
				if (info != null)
					v.addElement(info);
			}
		} finally {
			conn.close();
		}
		return v;
	}

	/**
	 * Runs the query of the CRD id with those parameter values, connecting as user with password
	 * (null for the CRD's own), into the next result version. The CRD is running meanwhile, then
	 * ready with the new result, whose predecessor expires; a failed run leaves it not ready.
	 * Returns whether the run gave a result; false also when the CRD is missing or running.
	 */
	public boolean runCRD(int id, Map paramValues, String user, String password) {
		ExtCRDInfo info = getCRD(id);
		if (info == null)
			return false;
		synchronized (info) {
			if (info.isRunning())
				return false;
			info.running();
			info.setParamValues(paramValues);
			info.setRuntimeUserName(user == null ? info.getUserName() : user);
			info.setRuntimePassword(password == null ? info.getPassword() : password);
			info.nextResultVersion();
		}
		running.addElement(info);
		boolean success = false;
		try {
			CRDSimpleResult result = CRDResultToolkit.generateCRDResult(dataService, info);
			if (result != null) {
				store(info, result);
				result.setParamValueList(paramValues);
				saveResultVersion(info);
				CRDSimpleResult old = (CRDSimpleResult) results.put(Integer.valueOf(id), result);
				if (old != null)
					old.setExpired(true);
				success = true;
			}
		} catch (Exception e) {
			ServiceLogger.logError(e, 2);
		} finally {
			if (success) {
				info.ready();
			} else {
				info.setResultVersion(info.getResultVersion() - 1);
				info.notReady();
				CRDSimpleResult old = (CRDSimpleResult) results.remove(Integer.valueOf(id));
				if (old != null)
					old.setExpired(true);
				ServiceLogger.logError("JRRemoteCRDManager:: run of CRD " + info + " failed", 2);
			}
			running.removeElement(info);
			completed.addElement(new Completed(info, success));
		}
		return success;
	}

	/** Writes the result's stream into its file in CRD_CACHE and points the result at it. */
	private void store(ExtCRDInfo info, CRDSimpleResult result) throws Exception {
		Storage storage = StorageEnv.getStorage();
		String fileName = info.getResultFile();
		File file = storage.map(Storage.StorageRoot.CRD_CACHE, fileName);
		file.getParentFile().mkdirs();
		InputStream in = result.getStream();
		try {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		storage.add(Storage.StorageRoot.CRD_CACHE, fileName, (File) null);
		result.setStream(null);
		persisted(result, fileName, file);
	}

	/** Points the result at its file in CRD_CACHE. */
	private void persisted(CRDSimpleResult result, String fileName, File file) {
		result.setPersistFile(getCachePath() + fileName);
		result.setLocalPersistFile(file.getPath());
		result.setCRDCache(cache);
	}

	private void saveResultVersion(ExtCRDInfo info) throws SQLException {
		Connection conn = connection();
		try {
			CRDInfoModel m = dao.get(conn, info.getId());
			if (m != null) {
				m.setResultVersion(info.getResultVersion());
				dao.update(conn, m);
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * The current result of the CRD id for one more reader, or null when it has none. The reader
	 * calls releaseDataResult() on it when done.
	 */
	public synchronized CRDSimpleResult getResult(int id) {
		CRDSimpleResult result = (CRDSimpleResult) results.get(Integer.valueOf(id));
		if (result != null)
			result.increaseRefrenced();
		return result;
	}

	/** The runs going on, as RunningCRDInfo. */
	public Vector getRunningCRDs() {
		Vector v = new Vector();
		Object[] infos = running.toArray();
		for (int i = 0; i < infos.length; i++)
			v.addElement(new Running((ExtCRDInfo) infos[i]));
		return v;
	}

	/** The ended runs, oldest first, as CompletedCRDInfo. */
	public Vector getCompletedCRDs() {
		return new Vector(completed);
	}

	/** A run going on. */
	static class Running extends RunningCRDInfo {
		private static final long serialVersionUID = 1L;

		Running(ExtCRDInfo info) {
			super(info);
			startTime = info.getStartTime();
		}
	}

	/** An ended run; its id is the CRD's. */
	static class Completed extends CompletedCRDInfo {
		private static final long serialVersionUID = 1L;

		Completed(ExtCRDInfo info, boolean success) {
			super(info);
			this.startTime = info.getStartTime();
			this.completedTime = new Date();
			this.success = success;
			this.id = info.getId();
		}
	}
}
