package jet.server.db.version;

/**
 * A row of VersionInfoTable: what one version (handle = the version node's id) of a resource
 * holds. file is relative to the history folder; for a result it is the prefix of its files.
 */
public class VersionInfoRecord implements Cloneable {
	public int handle;
	public int resourceId;
	public int type;
	public String file;
	public int catalogId = -1;
	public int reportId = -1;
	public String paramFile;
	public String taskId;
	public long formats;
	public long viewed;
	public boolean expire;
	public long expireTime;
	public int expireMethod;
	public int launchType;
	public int reportAmount = -1;

	public VersionInfoRecord copy() {
		try {
			return (VersionInfoRecord) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
