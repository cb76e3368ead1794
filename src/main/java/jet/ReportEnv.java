package jet;

import jet.cs.CSUtil;
import jet.server.ServerEnvBuilder;

/**
 * Limits of report running.
 */
public class ReportEnv {
	private ReportEnv() {
	}

	/** The setting report.max_running: with load balancing, a member takes a task only while it has fewer pending reports. */
	public static int getR() {
		return CSUtil.parseInt(ServerEnvBuilder.servEnv.getProperty("report.max_running"), 100);
	}
}
