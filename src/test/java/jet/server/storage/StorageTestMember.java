package jet.server.storage;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import jet.server.api.http.HttpUtil;
import jet.server.cluster.core.ClusterServer;
import jet.server.cluster.core.Topic;
import jet.server.jrserver.JRResourceManager;
import jet.server.jrserver.JRRptServer;
import jet.server.rmi.RemoteObjectFactory;
import jet.server.storage.impl.StorageTransceiver;

/**
 * A report server in a JVM of its own, started as the README starts it, with this object as the
 * RPC handler "StorageTestMember" through which the tests use its storage and resource manager.
 */
public class StorageTestMember {
	public static void main(String[] args) throws Exception {
		JRRptServer.main(args);
		RemoteObjectFactory.registerRpcHandler("StorageTestMember", new StorageTestMember());
		System.out.println("READY");
	}

	private static JRResourceManager rm() {
		return (JRResourceManager) HttpUtil.getHttpRptServer().getResourceManager();
	}

	private static String read(File f) throws Exception {
		return f == null ? null : new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	public String storageClass() throws Exception {
		return StorageEnv.getStorage().getClass().getSimpleName();
	}

	/** The file of the path, got through this member's storage, and read. */
	public String read(String path) throws Exception {
		return read(StorageEnv.getStorage().get(path));
	}

	public boolean exists(String path) throws Exception {
		return StorageEnv.getStorage().exists(path);
	}

	public int list(String path, boolean all) throws Exception {
		Storage s = StorageEnv.getStorage();
		return (all ? s.listAll(Storage.StorageRoot.REALM, path) : s.list(Storage.StorageRoot.REALM, path)).size();
	}

	/** Lists through this member's transceiver, which forwards when it is not a resource node. */
	public int transceiverList(String parent) throws Exception {
		return ((StorageTransceiver) ClusterServer.getTransceiver(Topic.STORAGE)).list(parent, false).size();
	}

	public String realPath(String path) throws Exception {
		return read(new File(rm().getRealPath("admin", path)));
	}

	/** The path of the node's file relative to the admin server's history folder. */
	public String histRel(String path) throws Exception {
		JRResourceManager rm = rm();
		return rm.getRemoteHistFile(rm.getRealPath("admin", path)).substring(rm.getRemoteHistDir().length());
	}

	public String addFolder(String name) throws Exception {
		java.util.Hashtable props = new java.util.Hashtable();
		props.put("jrs.uid", "admin");
		props.put("jrs.node_name", name);
		return rm().addFolder("defaultRealm", "/", props);
	}

	public String histFile(String path) throws Exception {
		String f = rm().getHistFile(path);
		return f == null ? null : read(new File(f));
	}

	public int subnodes(String path) throws Exception {
		Vector v = rm().getSubnodes("admin", path);
		return v == null ? -1 : v.size();
	}

	public boolean addResource(String folder, String file) throws Exception {
		java.util.Hashtable props = new java.util.Hashtable();
		props.put("jrs.uid", "admin");
		return rm().addResource(folder, file, props) != null;
	}

	public void removeNode(String path) throws Exception {
		rm().removeNode(path, null);
	}

	public int latestVersion(String path) throws Exception {
		return rm().getLatestVersionNumber("defaultRealm", path);
	}
}
