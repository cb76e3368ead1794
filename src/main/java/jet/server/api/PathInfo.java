package jet.server.api;

/**
 * What a client is told of a node of the repository.
 */
public interface PathInfo {
	String getName();

	boolean isDir();

	boolean isCatalog();

	boolean isReport();

	boolean isSelfContainReport();

	/** The node is generated on demand. */
	boolean isDynamic();

	/** The folder is flagged as shared. */
	boolean isShared();
}
