package jet.server.api.rmi;

import jet.server.api.RemoteFileService;
import jet.server.rmi.RemoteObjectFactory;

/**
 * The remote services of another report server, looked up in its RMI registry.
 */
public class RemoteReportServerToolkit {
	/** The registry name of a server's file service. */
	public static final String REMOTE_FILE_SERVICE = "RemoteFileService";

	private RemoteReportServerToolkit() {
	}

	/** The file service of the server whose registry is at host:port. */
	public static RemoteFileService getRemoteFileService(String host, int port) throws Exception {
		return (RemoteFileService) RemoteObjectFactory.getRemoteObject(host, port, REMOTE_FILE_SERVICE);
	}
}
