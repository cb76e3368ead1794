package jet.server.api;

/**
 * The files of the repository as this server sees them.
 */
public interface ResourceManager {
	String getTempDir();

	String getHistDir();

	/** The local file of a version of the resource at path. */
	String getRealPath(String user, String path, int version) throws Exception;

	/** The local file of the resource at path. */
	String getRealPath(String user, String path) throws Exception;

	/** The local file of a report's subreport. */
	String getRptRealPath(String user, String path, String subreport) throws Exception;
}
