package jet.server.api.admin;

import java.rmi.RemoteException;

/**
 * The administration of the report server.
 */
public interface AdminService {
	/** The administration of the server's security. */
	SecurityAdminService getSecurityAdminService() throws RemoteException;
}
