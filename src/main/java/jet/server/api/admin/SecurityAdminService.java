package jet.server.api.admin;

import java.rmi.RemoteException;

/**
 * The administration of the report server's security.
 */
public interface SecurityAdminService {
	/** The name of the realm the server works in. */
	String getActiveRealm() throws RemoteException;
}
