package jet.server.schedule;

import java.util.Enumeration;

/**
 * The server's environment as the tasks it runs see it.
 */
public interface JRServerEnv {
	String getTempDir();

	String getHistDir();

	String getHomePath();

	String getRealm();

	/** The realm's schedule folder, ending with a separator. */
	String getSchedulePath();

	int getBuildNumber();

	String getInitParameter(String name);

	Enumeration getInitParameterNames();

	void prepareRslt(String user);

	void completeRslt(String user, Object ouputStream);
}
