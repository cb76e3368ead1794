package jet;

import jet.cs.CSUtil;
import jet.server.ServerEnvBuilder;

/**
 * Limits of report running.
 */
public class ReportEnv {
	private ReportEnv() {
	}

	/** The most reports a server runs at once: the setting report.max_running. */
	public static int getR() {
		return CSUtil.parseInt(ServerEnvBuilder.servEnv.getProperty("report.max_running"), 100);
	}
}
