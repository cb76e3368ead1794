package jet.server.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Copies files of another server to this one.
 */
public interface RemoteFileService extends Remote {
	/**
	 * Copies the remote file or folder to localPath; a last segment such as "*.css" copies the
	 * matching files of the remote folder.
	 */
	void copyFromRemote(String remotePath, String localPath) throws RemoteException;

	void copyFromRemote(String remotePath, String localPath, boolean recursive) throws RemoteException;
}
