package jet.server.schedule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * Helpers of the task and schedule code.
 */
public class SchdTools {
	private SchdTools() {
	}

	/** A new unique id on every call. */
	public static String getIdBase() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
