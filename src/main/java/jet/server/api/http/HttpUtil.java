package jet.server.api.http;

/**
 * The servlets' helpers, with the report server they work for.
 */
public class HttpUtil extends BaseHttpUtil {
	private static HttpRptServer httpRptServer;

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

	public static boolean isRemoteServer() {
		return isRemoteServer;
	}
}
