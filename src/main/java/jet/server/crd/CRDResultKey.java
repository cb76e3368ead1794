/*
 * Identifies one stored result version of a CRD by pairing a CRDInfoKey with a numeric result id,
 * for use as a hash key. Equality compares both parts, and hashCode combines them as 37*(37*17 +
 * crdKey hash) + id hash. Both dereference crdKey, so it must be non-null.
 */
package jet.server.crd;

import java.io.Serializable;

import jet.server.api.crd.CRDInfoKey;

public class CRDResultKey implements Serializable {

	private static final long serialVersionUID = 3881698524632108654L;

	private CRDInfoKey crdKey;
	private long resultId;

	public CRDResultKey(final CRDInfoKey crdKey, final long resultId) {
		this.crdKey = crdKey;
		this.resultId = resultId;
	}

	public CRDInfoKey getCRDKey() {
		return crdKey;
	}

	public void setCRDKey(CRDInfoKey crdKey) {
		this.crdKey = crdKey;
	}

	public long getResultId() {
		return resultId;
	}

	public void setResultId(long resultId) {
		this.resultId = resultId;
	}

	public String toString() {
		return "[" + "resultId=" + resultId + ", " + "crdKey=" + crdKey + "]";
	}

	public int hashCode() {
		int hc = 17;
		hc = 37 * hc + crdKey.hashCode();
		hc = 37 * hc + new Long(resultId).hashCode();
		return hc;
	}

	public boolean equals(final Object o) {
		if (o instanceof CRDResultKey) {
			CRDResultKey key = (CRDResultKey) o;
			if (!this.crdKey.equals(key.crdKey))
				return false;
			if (this.resultId != key.resultId)
				return false;

			return true;
		} else
			return super.equals(o);
	}
}
