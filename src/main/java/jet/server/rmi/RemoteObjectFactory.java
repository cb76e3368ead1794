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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jet.server.ServerEnv;
import jet.server.api.cluster.ClusterException;
import jet.server.log.ServiceLogger;
import jet.server.rmi.rpc.RpcDispatcher;
import jet.server.rmi.rpc.RpcParam;

/**
 * The server's RMI registry and the remote objects bound in it. The registry and the objects
 * listen on the RMI host of the settings only; in the monitor program, on this machine's address,
 * which the monitor gives the report server.
 */
public class RemoteObjectFactory {
	private static Registry registry;
	private static final List exported = new ArrayList();
	private static boolean monitorServer = false;
	/** The name of the RPC endpoint in the registry. */
	public static final String RPC_NAME = RpcDispatcher.class.getName();
	private static final Map rpcHandlers = new HashMap();
	private static RpcEndpoint rpcEndpoint;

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

	/**
	 * Makes handler callable by name from the other members of the cluster: its public methods
	 * are called through the RPC endpoint bound in the registry under RPC_NAME.
	 */
	public static synchronized void registerRpcHandler(String name, Object handler) throws ClusterException {
		if (registry == null)
			throw new ClusterException("RemoteObjectFactory:: no RMI registry for the RPC handler " + name);
		rpcHandlers.put(name, handler);
		if (rpcEndpoint == null) {
			try {
				RpcEndpoint endpoint = new RpcEndpoint();
				bind(RPC_NAME, endpoint);
				rpcEndpoint = endpoint;
			} catch (IOException e) {
				throw new ClusterException(e);
			}
		}
	}

	/** A dispatcher that calls the handlers registered on the member at host and port. */
	public static RpcDispatcher getRpcDispatcher(final String host, final int port) throws Exception {
		return new RpcDispatcher() {
			public Object call(RpcParam param) throws Exception {
				return ((RpcService) getRemoteObject(host, port, RPC_NAME)).call(param);
			}
		};
	}

	/** Unexports the bound objects and the registry. */
	public static synchronized void quit() {
		for (Iterator it = exported.iterator(); it.hasNext();)
			unexport((Remote) it.next());
		exported.clear();
		rpcHandlers.clear();
		rpcEndpoint = null;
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

	/** The remote side of the RPC dispatchers. */
	public interface RpcService extends Remote {
		Object call(RpcParam param) throws Exception;
	}

	/**
	 * Calls the method of the registered handler by its name and the arguments' types (or the
	 * types the param sets); the exception the method throws reaches the caller as it is.
	 */
	static class RpcEndpoint implements RpcService {
		public Object call(RpcParam param) throws Exception {
			Object handler;
			synchronized (RemoteObjectFactory.class) {
				handler = rpcHandlers.get(param.getHandlerName());
			}
			if (handler == null)
				throw new NoSuchMethodException("No RPC handler " + param.getHandlerName());
			Method m = findMethod(handler.getClass(), param);
			try {
				return m.invoke(handler, param.getArgs());
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof Exception)
					throw (Exception) t;
				throw (Error) t;
			}
		}
	}

	static Method findMethod(Class cls, RpcParam param) throws NoSuchMethodException {
		if (param.getTypes() != null)
			return cls.getMethod(param.getMethodName(), param.getTypes());
		Object[] args = param.getArgs();
		Method[] ms = cls.getMethods();
		for (int i = 0; i < ms.length; i++) {
			if (!ms[i].getName().equals(param.getMethodName()) || ms[i].getParameterTypes().length != args.length)
				continue;
			Class[] types = ms[i].getParameterTypes();
			boolean fits = true;
			for (int j = 0; j < types.length && fits; j++)
				fits = accepts(types[j], args[j]);
			if (fits)
				return ms[i];
		}
		throw new NoSuchMethodException(cls.getName() + "." + param.getMethodName() + " for " + param);
	}

	private static boolean accepts(Class type, Object arg) {
		if (arg == null)
			return !type.isPrimitive();
		if (!type.isPrimitive())
			return type.isInstance(arg);
		Class c = arg.getClass();
		return (type == int.class && c == Integer.class) || (type == long.class && c == Long.class)
				|| (type == boolean.class && c == Boolean.class) || (type == double.class && c == Double.class)
				|| (type == float.class && c == Float.class) || (type == short.class && c == Short.class)
				|| (type == byte.class && c == Byte.class) || (type == char.class && c == Character.class);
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
