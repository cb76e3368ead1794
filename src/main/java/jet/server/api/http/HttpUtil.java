package jet.server.api.http;

/**
 * The servlets' helpers, with the report server they work for.
 */
public class HttpUtil extends BaseHttpUtil {
	private static HttpRptServer httpRptServer;
	private static jet.server.api.RemoteFileService remoteFileService;

	protected HttpUtil() {
	}

	public static HttpRptServer getHttpRptServer() {
		return httpRptServer;
	}

	/**
	 * Sets the server the helpers work for; remote tells whether it is reached over the network
	 * rather than running in this JVM.
	 */
	public static void setHttpRptServer(HttpRptServer server, boolean remote) {
		httpRptServer = server;
		isRemoteServer = remote;
	}

	/** The file service of the report server (a jet.server.jrc.JRRemoteFileService). */
	public static jet.server.api.RemoteFileService getRemoteFileService() {
		return remoteFileService;
	}

	public static void setRemoteFileService(jet.server.api.RemoteFileService service) {
		remoteFileService = service;
	}

	/** The folder that holds the realms' folders, ending with a separator. */
	public static String getRealmDir() {
		return jet.server.ServerEnv.realmsPath;
	}

	public static boolean isRemoteServer() {
		return isRemoteServer;
	}
}
