package jet.server.intf.jrs;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * The monitor's receiver of task events, bound in the monitor's registry under
 * MonitorEnv.getMonitorCounterName(); the report server calls it for each task run event.
 */
public interface RemoteMonitorCounter extends Remote {
	/**
	 * Hands one task event to the monitor: kind 0 submitted, 1 started or status changed, 2
	 * finished, 3 failed; info holds the keys of the kind as text.
	 */
	void addTask(int kind, Properties info) throws RemoteException;
}
