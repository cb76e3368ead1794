/*
 * Implements Storage on the client side by sending each call through an RpcDispatcher. Each call
 * is an RpcParam carrying the handler name, the method name and the arguments unchanged. Replies
 * are cast back to the interface's return types. Every method rethrows StorageException as it is
 * and wraps any other failure in a new StorageException. Methods that declare IOException also
 * pass that exception through unchanged.
 */
package jet.server.storage.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jet.server.rmi.rpc.RpcDispatcher;
import jet.server.rmi.rpc.RpcParam;
import jet.server.storage.Storage;
import jet.server.storage.StorageException;

public class StorageWrapper implements Storage {
	private RpcDispatcher dispatcher;
	/**
	 * Handler key sent with every RpcParam: the fully qualified name of the Storage interface.
	 */
	public static final String handlerName = Storage.class.getName();
	
	public StorageWrapper(RpcDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void add(String parent, File src) throws IOException, StorageException {
		try {
			dispatcher.call(new RpcParam(handlerName, "add", parent, src));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	public void add(StorageRoot root, String parent, File src) throws IOException, StorageException {
		try {
			dispatcher.call(new RpcParam(handlerName, "add", root, parent, src));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	/**
	 * The int source id and boolean flag are boxed into the RpcParam along with the root and path.
	 */
	public void add(StorageRoot root, String path, int src, boolean isDirectory) throws IOException, StorageException {
		try {
			dispatcher.call(new RpcParam(handlerName, "add", root, path, src, isDirectory));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	/**
	 * A null reply is returned as null; a reply that is not a File fails the cast and is wrapped
	 * in StorageException.
	 */
	public File get(String path) throws IOException, StorageException {
		try {
			return (File) dispatcher.call(new RpcParam(handlerName, "get", path));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	public File get(StorageRoot root, String path) throws IOException, StorageException {
		try {
			return (File) dispatcher.call(new RpcParam(handlerName, "get", root, path));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	public void delete(String path) throws IOException, StorageException {
		try {
			dispatcher.call(new RpcParam(handlerName, "delete", path));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	public void delete(StorageRoot root, String path) throws IOException, StorageException {
		try {
			dispatcher.call(new RpcParam(handlerName, "delete", root, path));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	/**
	 * Only this call sets explicit parameter types on its RpcParam. Since list declares no
	 * IOException, an IOException from the dispatcher is wrapped in StorageException like any
	 * other failure.
	 */
	public ArrayList list(StorageRoot root, String path) throws StorageException {
		try {
			RpcParam param = new RpcParam(handlerName, "list", root, path);
			param.setTypes(StorageRoot.class, String.class);
			return (ArrayList) dispatcher.call(param);
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}
	
	/**
	 * As in list, an IOException raised here is wrapped rather than rethrown.
	 */
	public ArrayList listAll(StorageRoot root, String path) throws StorageException {
		try {
			return (ArrayList) dispatcher.call(new RpcParam(handlerName, "listAll", root, path));
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	public File map(String path) throws IOException, StorageException {
		try {
			return (File) dispatcher.call(new RpcParam(handlerName, "map", path));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	public File map(StorageRoot root, String path) throws IOException, StorageException {
		try {
			return (File) dispatcher.call(new RpcParam(handlerName, "map", root, path));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	/**
	 * A null reply makes booleanValue throw NullPointerException, which the last catch wraps in
	 * StorageException.
	 */
	public boolean exists(String path) throws IOException, StorageException {
		try {
			return ((Boolean) dispatcher.call(new RpcParam(handlerName, "exists", path))).booleanValue();
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	public boolean exists(StorageRoot root, String path) throws IOException, StorageException {
		try {
			return ((Boolean) dispatcher.call(new RpcParam(handlerName, "exists", root, path))).booleanValue();
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}

	/**
	 * Sends only the root; the effect of cleanup is decided by whatever handles the call.
	 */
	public void cleanup(StorageRoot root) throws IOException, StorageException {
		try {
			dispatcher.call(new RpcParam(handlerName, "cleanup", root));
		} catch (IOException ex) {
			throw ex;
		} catch (StorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}
}
