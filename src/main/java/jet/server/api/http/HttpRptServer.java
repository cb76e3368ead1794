package jet.server.api.http;

import jet.server.ServerEnv;
import jet.server.api.RptServer;
import jet.server.api.UserSessionManager;
import jet.server.jrc.JRClusterService;

/**
 * The report server as its servlets see it.
 */
public interface HttpRptServer extends RptServer {
	/** The server's environment, with its web page options. */
	ServerEnv getServerEnv();

	/** The cluster as the server's parts use it. */
	JRClusterService getClusterService();

	/** The sessions of the users logged in to the server. */
	UserSessionManager getUserSessionManager();
}
