package jet.server.db.resource;

/**
 * A version row: the node row with the row of the version node table. The expiry time is in
 * milliseconds, 0 when the version does not expire.
 */
public class VersionNodeRecord extends NodeRecord {
	private static final long serialVersionUID = 1L;

	private int versionNumber;
	private int resourceID;
	private String author;
	private String authorEmail;
	private String buildinDescription;
	private long expiredTime;

	public VersionNodeRecord() {
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/** The id of the resource the version belongs to. */
	public int getResourceID() {
		return resourceID;
	}

	public void setResourceID(int resourceID) {
		this.resourceID = resourceID;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}

	public String getBuildinDescription() {
		return buildinDescription;
	}

	public void setBuildinDescription(String buildinDescription) {
		this.buildinDescription = buildinDescription;
	}

	public long getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
	}
}
