package jet.server.db.paramlist;

/**
 * A row of the parameter history: the saved parameter lists of a user of a realm, as the bytes of
 * their XML document.
 */
public class HistoryParamListRecord {
	private final byte[] file;

	public HistoryParamListRecord(byte[] file) {
		this.file = file;
	}

	/** The stored XML bytes; null when the row holds none. */
	public byte[] getFile() {
		return file;
	}
}
