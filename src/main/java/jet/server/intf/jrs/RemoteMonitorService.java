package jet.server.intf.jrs;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * The report server's service for the monitor program, bound as "RemoteMonitorService" in the
 * report server's registry.
 */
public interface RemoteMonitorService extends Remote {
	/** Tells the report server the URL of the monitor's web entry. */
	void setMonitorServerURL(String url) throws RemoteException;

	/** The user's password in the realm, or null. */
	String getPassword(String user, String realm) throws RemoteException;

	/** Whether the user with this password is an administrator; encoding is the login scheme. */
	boolean isAdminUser(String encoding, String user, String password) throws RemoteException;

	/** The name of the active realm. */
	String getActiveRealm() throws RemoteException;

	/**
	 * One Properties a report: rptName, firstSubmitTime, runTimesNumber, rptSource, submitTime,
	 * taskID, userName, rptPages (numbers as text).
	 */
	Vector getAllTaskStatistics() throws RemoteException;

	/** The report server's clock, System.currentTimeMillis(). */
	long getServerCurrentTime() throws RemoteException;

	/** Stops the task run; taskType 1 for an immediate task, 2 for another. */
	void stopTask(String taskID, int taskType) throws RemoteException;

	/** Kills the task run; taskType as in stopTask. */
	void killTask(String taskID, int taskType) throws RemoteException;
}
