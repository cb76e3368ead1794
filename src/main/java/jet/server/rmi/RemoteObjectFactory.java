package jet.server.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jet.server.ServerEnv;
import jet.server.api.cluster.ClusterException;
import jet.server.log.ServiceLogger;
import jet.server.rmi.rpc.RpcDispatcher;

/**
 * The server's RMI registry and the remote objects bound in it. The registry and the objects
 * listen on the RMI host of the settings only; in the monitor program, on this machine's address,
 * which the monitor gives the report server.
 */
public class RemoteObjectFactory {
	private static Registry registry;
	private static final List exported = new ArrayList();
	private static boolean monitorServer = false;

	private RemoteObjectFactory() {
	}

	/** Marks this program as the monitor, which has no report server settings. */
	public static synchronized void setIsMonitorServer(boolean b) {
		monitorServer = b;
	}

	private static String host() {
		if (!monitorServer)
			return ServerEnv.getLocalRMIHost();
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/** Creates the registry on the given port of the local RMI host. */
	public static synchronized void init(int rmiPort, String homePath) {
		String host = host();
		System.setProperty("java.rmi.server.hostname", host);
		try {
			registry = LocateRegistry.createRegistry(rmiPort, null, new HostSocketFactory(host));
		} catch (IOException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot create the RMI registry on " + host + ":" + rmiPort, e);
		}
	}

	/** Exports the object on the RMI host and binds it in the registry under name. */
	public static synchronized void bind(String name, Remote obj) throws IOException {
		String port = monitorServer ? null : ServerEnv.getRMIServerFixedPort();
		Remote stub = UnicastRemoteObject.exportObject(obj, port == null ? 0 : Integer.parseInt(port), null,
				new HostSocketFactory(host()));
		exported.add(obj);
		registry.rebind(name, stub);
	}

	/** Exports the object on the RMI host without binding it; quit unexports it. */
	public static synchronized Remote export(Remote obj) throws IOException {
		String port = monitorServer ? null : ServerEnv.getRMIServerFixedPort();
		Remote stub = UnicastRemoteObject.exportObject(obj, port == null ? 0 : Integer.parseInt(port), null,
				new HostSocketFactory(host()));
		exported.add(obj);
		return stub;
	}

	/**
	 * Binds the object in the registry as it is, without exporting it: the registry keeps a copy,
	 * and whoever looks it up gets a copy that runs in their own JVM (its exported fields travel
	 * as stubs).
	 */
	public static synchronized void bindValue(String name, Remote obj) throws IOException {
		registry.rebind(name, obj);
	}

	/** Looks name up in the registry at host and port. */
	public static Object getRemoteObject(String host, int port, String name) throws Exception {
		return LocateRegistry.getRegistry(host, port).lookup(name);
	}

	/** Makes handler callable by name from the other members of the cluster. */
	public static void registerRpcHandler(String name, Object handler) throws ClusterException {
		throw new UnsupportedOperationException("not written yet");
	}

	/** A dispatcher that calls the handlers registered on the member at host and port. */
	public static RpcDispatcher getRpcDispatcher(String host, int port) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Unexports the bound objects and the registry. */
	public static synchronized void quit() {
		for (Iterator it = exported.iterator(); it.hasNext();)
			unexport((Remote) it.next());
		exported.clear();
		if (registry != null)
			unexport(registry);
		registry = null;
	}

	private static void unexport(Remote obj) {
		try {
			UnicastRemoteObject.unexportObject(obj, true);
		} catch (NoSuchObjectException e) {
			// already gone
		}
	}

	/** Server sockets bound to one local address. */
	static class HostSocketFactory implements RMIServerSocketFactory, Serializable {
		private static final long serialVersionUID = 1L;
		private final String host;

		HostSocketFactory(String host) {
			this.host = host;
		}

		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getByName(host));
		}

		public boolean equals(Object o) {
			return o instanceof HostSocketFactory && ((HostSocketFactory) o).host.equals(host);
		}

		public int hashCode() {
			return host.hashCode();
		}
	}
}
