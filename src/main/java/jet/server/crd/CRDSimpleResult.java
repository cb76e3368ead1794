package jet.server.crd;

import java.util.Map;

/**
 * A CRD run result keyed by CRDResultKey, with optional parameter value maps.
 */
public class CRDSimpleResult extends AbstractCRDResult {

	private static final long serialVersionUID = -1054366909101792366L;

	private Map paramValueList;

	private Map paramDisplayValueList;

	private CRDResultKey resultKey;

	public CRDSimpleResult(final CRDResultKey resultKey, final int type) {
		this.resultKey = resultKey;
		this.type = type;
	}

	protected void release() {
		super.release();

		// This uses the condition of the base class, less its file check, so the fields are
		// cleared in the call that deletes the file. The maps are emptied in place, which also
		// empties them for anyone else holding them.
		if (refrencedCount <= 0 && this.isExpired()) {
			// 将属性回收
			resultKey = null;
			if (paramValueList != null)
				paramValueList.clear();
			paramValueList = null;
			if (paramDisplayValueList != null)
				paramDisplayValueList.clear();
			paramDisplayValueList = null;
		}
	}

	public CRDResultKey getResultKey() {
		return resultKey;
	}

	public void setResultKey(CRDResultKey resultKey) {
		this.resultKey = resultKey;
	}

	/**
	 * Throws once release() has cleared resultKey.
	 */
	public long getResultId() {
		return resultKey.getResultId();
	}

	public void setResultId(long resultId) {
		resultKey.setResultId(resultId);
	}

	public Map getParamDisplayValueList() {
		return paramDisplayValueList;
	}

	public void setParamDisplayValueList(Map paramDisplayValueList) {
		this.paramDisplayValueList = paramDisplayValueList;
	}

	public Map getParamValueList() {
		return paramValueList;
	}

	public void setParamValueList(Map paramValueList) {
		this.paramValueList = paramValueList;
	}

	public String toString() {
		return "resultKey=" + resultKey + ", " + super.toString();
	}
}
