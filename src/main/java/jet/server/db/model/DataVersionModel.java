package jet.server.db.model;

/**
 * A stored row with its id and its data version (the SVERSION column).
 */
public abstract class DataVersionModel {
	private int id;
	private int dataVersion;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}
}
