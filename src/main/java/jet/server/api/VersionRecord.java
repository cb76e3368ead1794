package jet.server.api;

import java.io.Serializable;
import java.util.Date;

/**
 * A version of a resource as clients see it.
 */
public interface VersionRecord extends Serializable {
	String getVersionID();

	int getVersionNumber();

	String getVersionName();

	Date getCreatedTime();

	String getCreator();

	String getResourcePath();

	/** The version's file. */
	String getRealPath();
}
