/*
 * Tracks one cached CRD query result stored as a file under the CRD_CACHE storage root, with a
 * reference count and an expired state that together decide when the file is deleted. Callers get
 * a DataResult through generateDataResult, which reads the file through the cache's input stream,
 * and pair increaseRefrenced with releaseDataResult. release deletes the file and drops the
 * in-memory fields only when the count is zero or below, isExpired() is true and a persist file is
 * set. Subclasses override release and isExpired to add their own cleanup and expiry rules.
 */
package jet.server.crd;

import com.jinfonet.api.crd.CRDResult;
import com.jinfonet.api.crd.DataResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import jet.cache.Cache;
import jet.dataengine.api.DSException;
import jet.dataservice.api.JParameterCRD;
import jet.dataservice.impl.DataResultImpl;
import jet.server.jrc.JRRemoteCRDManager;
import jet.server.log.ServiceLogger;
import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;

public abstract class AbstractCRDResult implements CRDResult, Serializable {

	private static final long serialVersionUID = -1054366909101792366L;

	protected int refrencedCount = 0;

	// 表示是否过期
	protected boolean expired;

	// 存放CRD Result;
	protected String persistFile;

	protected String localPersistFile;

	protected int type;

	protected transient Cache crdCache;

	protected transient InputStream stream;

	protected transient JParameterCRD parameterCRD;

	public DataResult generateDataResult() throws IOException {
		try {
			// 此处要去掉storage的跟路径
			String cacheFileName = persistFile.replace("\\", "/").replace(JRRemoteCRDManager.getCachePath(), "");

			File file = StorageEnv.getStorage().get(Storage.StorageRoot.CRD_CACHE, cacheFileName);
			// crdCache is transient, so it must be set through setCRDCache before this call,
			// including after deserialization.
			return new DataResultImpl(crdCache.getInputStream(file), type);
		} catch (StorageException e) {
			throw new IOException(e.getMessage());
		}
	}

	/*
	 * 每次调用都要按照调用次数自减
	 */
	public void releaseDataResult() {
		refrencedCount--;
		release();
	}

	public void increaseRefrenced() {
		refrencedCount++;
	}

	protected void release() {
		// Goes through isExpired() rather than the field so that expiry rules in subclasses apply.
		boolean expired = isExpired();

		ServiceLogger.logDebug("AbstractCRDResult release......[refrencedCount=" + refrencedCount + ","
				+ "isExpired=" + expired + "]...... ", 5);
		if (refrencedCount <= 0 && expired && persistFile != null) {
			// 此处要去掉storage的跟路径
			String cacheFileName = persistFile.replace("\\", "/").replace(JRRemoteCRDManager.getCachePath(), "");
			try {
				StorageEnv.getStorage().delete(Storage.StorageRoot.CRD_CACHE, cacheFileName);
			} catch (StorageException e) {
				ServiceLogger.logError(e, 2);
			} catch (IOException e) {
				ServiceLogger.logError(e, 2);
			}
			// Clearing persistFile makes any later release call skip the deletion.
			crdCache = null; // 放在内存的缓存要把字段回收
			stream = null;
			persistFile = null;
			parameterCRD = null;
		}
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;

		// Setting the flag releases at once, so an expired result with no references is deleted
		// here.
		release();
	}

	public String getPersistFile() {
		return persistFile;
	}

	public void setPersistFile(String persistFile) {
		this.persistFile = persistFile;
	}

	public void setCRDCache(Cache cache) {
		crdCache = cache;
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	public String getLocalPersistFile() {
		return localPersistFile;
	}

	public void setLocalPersistFile(String localPersistFile) {
		this.localPersistFile = localPersistFile;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public JParameterCRD getPrameterCRD() throws IOException, DSException {
		if (this.parameterCRD != null)
			return this.parameterCRD;
		// Computed once by opening the stored result, and the stream is closed in finally even if
		// reading fails.
		DataResult dataResult = this.generateDataResult();
		try {
			this.parameterCRD = dataResult.getParameterCRD();
		} finally {
			dataResult.getStream().close();
		}
		return this.parameterCRD;
	}

	public String toString() {
		return "[" + "refrencedCount=" + refrencedCount + ", " + "expired=" + expired + ", " + "type=" + type + ", "
				+ "persistFile=" + persistFile + "" + "]";
	}

}
