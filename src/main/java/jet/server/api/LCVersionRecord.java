package jet.server.api;

/**
 * A version of a library component.
 */
public interface LCVersionRecord extends VersionRecord {
	String getLc();

	void setRealPath(String realPath);

	String getDescription();

	String getAuthor();

	String getAuthorEmail();

	String getBuildinDescription();
}
