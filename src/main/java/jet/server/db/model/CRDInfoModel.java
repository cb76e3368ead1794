package jet.server.db.model;

/**
 * A row of CRD_INFO: the cached report data settings with the task that makes them and the
 * configuration file.
 */
public class CRDInfoModel extends AbstractCRDInfoModel {
	private String taskId;
	private String configFile;

	public CRDInfoModel() {
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}
}
