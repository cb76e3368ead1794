package jet.server.api.rmi;

import java.io.IOException;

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
	public static RemoteFileService getRemoteFileService(String host, int port) throws IOException {
		try {
			return (RemoteFileService) RemoteObjectFactory.getRemoteObject(host, port, REMOTE_FILE_SERVICE);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("no file service at " + host + ":" + port, e);
		}
	}
}
