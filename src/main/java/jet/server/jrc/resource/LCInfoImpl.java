package jet.server.jrc.resource;

import java.io.Serializable;

import jet.server.intf.resource.ResourceInfo;

/**
 * What a version of a LC resource holds: its file in the version folder.
 */
public class LCInfoImpl implements ResourceInfo, Serializable {
	private static final long serialVersionUID = 1L;

	private final String lc;

	public LCInfoImpl(String lc) {
		this.lc = lc;
	}

	/** The version's file on the admin server. */
	public String getLc() {
		return lc;
	}

	public int getResourceType() {
		return 4;
	}

	public String toString() {
		return "LCInfoImpl[" + lc + "]";
	}
}
