/*
 * An auto-cache result that takes its expiry from cluster time instead of the base flag. It is
 * expired after expiredFrom plus the duration, or when the cluster clock reads more than a minute
 * before expiredFrom; a duration of zero or less never expires. On release it also drops the query
 * key, but only when the count is exactly zero.
 */
package jet.server.crd;

import jet.dataservice.api.autocachekey.JAutoCacheKey;
import jet.server.cluster.ClusterEnv;

public class AutoCacheResult extends AbstractCRDResult {

	private static final long serialVersionUID = 1L;

	private JAutoCacheKey queryKey;

	private long expiredFrom = 0L;

	private long expiredTo = 0L;

	public AutoCacheResult(JAutoCacheKey queryKey, long duration, int type) {
		this.queryKey = queryKey;
		this.expiredFrom = ClusterEnv.getClusterTime();
		if (duration > 0L)
			this.expiredTo = expiredFrom + duration;
		this.type = type;
	}

	/**
	 * Only recomputes expiredTo and does not call release.
	 */
	public void setExpired(long duration) {
		if (isExpired()) // already expired
			return;

		if (duration <= 0L) {
			expiredTo = 0;
		} else {
			expiredTo = expiredFrom + duration;
		}
	}

	public void release() {
		super.release();
		if (refrencedCount == 0 && this.isExpired())
			queryKey = null;
	}

	public JAutoCacheKey getQueryKey() {
		return queryKey;
	}

	public void setQueryKey(JAutoCacheKey queryKey) {
		this.queryKey = queryKey;
	}

	public boolean isExpired() {
		long clusterTime = ClusterEnv.getClusterTime();
		if (expiredTo > 0L)
			return (clusterTime + 60 * 1000L < expiredFrom) || (clusterTime > expiredTo);
		else
			return false;
	}

	public String toString() {
		return "[" + "isExpired=" + isExpired() + " " + ",expiredFrom=" + expiredFrom + " " + ",expiredTo=" + expiredTo
				+ " " + ",queryKey=" + queryKey + ", " + super.toString() + "]";
	}
}
